package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import android.support.v7.widget.RecyclerView;

import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.UserInfo;
import cn.mirarel.backend.FsbServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in for each test and helps tests wait for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected FsbServer server;
	protected Context context;
	protected String host;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		host = context.getString(R.string.fsb_app_host);
		server = FsbServer.start(host);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, while the app's threads work. */
	protected interface Check {
		boolean holds() throws Exception;
	}

	protected void waitFor(Check condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Runs a thread the handler is handed to, as a screen starts it, and returns what it said. */
	protected static List<AppMsgData> said(Function<Handler, Thread> thread) throws Exception {
		List<AppMsgData> said = new ArrayList<>();
		Thread running = thread.apply(new Handler(Looper.getMainLooper(), m -> said.add((AppMsgData) m.obj)));
		running.start();
		running.join();
		shadowOf(Looper.getMainLooper()).idle();
		return said;
	}

	protected void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected Intent waitForStart(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}

	/** Clicks the view that shows this text, as a finger would. */
	protected static void clickText(Activity activity, String text) {
		View v = withText(activity.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view shows " + text);
		v.performClick();
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int ii = 0; ii < ((ViewGroup) v).getChildCount(); ++ii) {
				View found = withText(((ViewGroup) v).getChildAt(ii), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected void assertNoUserStored() {
		try {
			UserInfo.load(context);
			fail("a user is stored");
		} catch (Exception expected) {
		}
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Builds the activity an intent the app started names. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts an activity with one string extra, as its callers do. */
	protected <T extends Activity> T start(Class<T> cls, String name, String value) {
		return Robolectric.buildActivity(cls, new Intent(context, cls).putExtra(name, value)).setup().get();
	}

	/** Sends one action to the stand-in the way the app does, with no signature. */
	protected JSONObject post(String action, String[] names, String[] values) throws Exception {
		return new JSONObject(AppUtil.httpGetPost(host, "/fsb?action=" + action, names, values, 5000));
	}

	/** Sends one action signed as this account; nameValues are names and values in turn. */
	protected JSONObject call(JSONObject account, String action, String... nameValues) throws Exception {
		JSONObject answer = answer(account, action, nameValues);
		assertEquals("ok", answer.getString("result"));
		return answer;
	}

	/** The stand-in's answer to one action signed as this account, whatever its result. */
	protected JSONObject answer(JSONObject account, String action, String... nameValues) throws Exception {
		String[] names = new String[nameValues.length / 2], values = new String[nameValues.length / 2];
		for (int ii = 0; ii < names.length; ii++) {
			names[ii] = nameValues[2 * ii];
			values[ii] = nameValues[2 * ii + 1];
		}
		return new JSONObject(AppUtil.httpGetPost(host, "/fsb?action=" + action + sign(account), names, values, 5000));
	}

	private static String sign(JSONObject account) throws Exception {
		String userid = account.getString("userid"), random = AppUtil.getGUID();
		String key = userid + random + account.getString("userkey");
		return "&userid=" + userid + "&random=" + random + "&randomkey=" + AppUtil.md5((key + key).getBytes());
	}

	/** Uploads a picture as this account and returns its path. */
	protected String upload(JSONObject account) throws Exception {
		return new JSONObject(AppUtil.httpPutFile(host, "/fsb?action=photo_upload" + sign(account), "file0.jpg",
				jpeg(), 5000)).getString("url");
	}

	protected static byte[] jpeg() {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A picture on the device, as a picker hands it back. */
	protected Uri picture(String name) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), jpeg());
		return Uri.fromFile(file);
	}

	/** The rows a recycler list shows, once its footer says it has loaded. */
	protected static MyBaseRecyclerAdapter rows(View root) {
		return (MyBaseRecyclerAdapter) ((RecyclerView) root.findViewById(android.R.id.list)).getAdapter();
	}

	protected static String footer(View root) {
		RecyclerView list = (RecyclerView) root.findViewById(android.R.id.list);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
		return footer.getVisibility() == View.VISIBLE ? ((TextView) footer.findViewById(R.id.tv_footer_load)).getText().toString() : "";
	}

	/** The view of row index of a recycler list, laid out. */
	protected static View rowView(View root, int index) {
		RecyclerView list = (RecyclerView) root.findViewById(android.R.id.list);
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Taps row index of a recycler list. */
	protected static void clickRow(View root, int index) {
		rowView(root, index).performClick();
	}

	protected static String hash(String phone, String password) throws Exception {
		return AppUtil.md5((phone + password + phone + password).getBytes());
	}

	/** Creates an account through the stand-in's own actions and returns its userid and userkey. */
	protected JSONObject register(String name, String phone, String password) throws Exception {
		post("smscode_send", new String[] { "phone" }, new String[] { phone });
		return post("user_registry", new String[] { "username", "phone", "password", "smscode" },
				new String[] { name, phone, hash(phone, password), server.smsCode(phone) });
	}

	/** Registers an account and stores it as the signed-in user. */
	protected JSONObject signIn(String name, String phone) throws Exception {
		JSONObject account = register(name, phone, "secret");
		UserInfo ui = new UserInfo();
		ui.setUserId(account.getString("userid"));
		ui.setUserKey(account.getString("userkey"));
		ui.save(context);
		return account;
	}
}
