/*
 * Holds a user id and key and persists them with Java serialization in one app-private file, which
 * load reads back, save overwrites and remove deletes.
 */
package cn.mirarel.app.util;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserInfo implements Serializable {

	/**
	 * Must stay the same for load to read files that save wrote earlier.
	 */
	private static final long serialVersionUID = -9166042259111116147L;
	private static final String DATA_FILE = "fspapp.dat";
	private String userId;
	private String userKey;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	/**
	 * 加载数据
	 */
	public static UserInfo load(Context ctx) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(ctx.openFileInput(DATA_FILE));
		// The finally block closes the stream even when readObject throws; a missing file makes
		// load throw from openFileInput.
		try {
			return (UserInfo) ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * 保存数据
	 */
	public void save(Context ctx) throws Exception {
		ObjectOutputStream os = new ObjectOutputStream(ctx.openFileOutput(DATA_FILE, Context.MODE_PRIVATE));
		os.writeObject(this);
		os.close();
	}
	
	public static void remove(Context ctx) {
		ctx.deleteFile(DATA_FILE);
	}
}
