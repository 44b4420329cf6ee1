/*
 * Part of the backend stand-in (see FsbServer): photo albums.
 */
package cn.mirarel.backend;

import cn.mirarel.backend.FsbServer.Refusal;
import cn.mirarel.backend.FsbServer.Req;
import cn.mirarel.backend.FsbServer.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumActions {

	static class Album {
		int id;
		User owner;
		String name;
		long dt0;
		/** Photo id to path, in the order they were added. */
		final Map<String, String> photos = new LinkedHashMap<>();
	}

	private final FsbServer server;
	final List<Album> albums = new ArrayList<>();

	AlbumActions(FsbServer server) {
		this.server = server;
	}

	/** One of the caller's albums. */
	private Album own(Req r, String id) throws Refusal {
		for (Album a : albums) {
			if (String.valueOf(a.id).equals(id) && a.owner == r.user) return a;
		}
		throw new Refusal("相册不存在");
	}

	private void addPhotos(Album a, List<String> paths) {
		for (String path : paths) {
			a.photos.put(String.valueOf(server.newId()), path);
		}
	}

	public JSONObject album_list(Req r) throws Exception {
		User owner = server.owner(r);
		List<JSONObject> rows = new ArrayList<>();
		for (Album a : albums) {
			if (a.owner != owner) continue;
			rows.add(0, new JSONObject().put("data_sid", String.valueOf(a.id)).put("albumname", a.name)
					.put("dt0", server.date(a.dt0)).put("count", a.photos.size())
					.put("images", FsbServer.addrs(new ArrayList<>(a.photos.values()))));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject album_add(Req r) throws Exception {
		String name = r.need("albumname");
		if (name.length() > 15) throw new Refusal("相册名称不能大于15个字");
		if (r.all("addr").size() < 3) throw new Refusal("相册至少要上传三张图片");
		Album a = new Album();
		a.id = server.newId();
		a.owner = r.user;
		a.name = name;
		a.dt0 = server.now();
		addPhotos(a, r.all("addr"));
		albums.add(a);
		return FsbServer.ok();
	}

	public JSONObject album_photo_add(Req r) throws Exception {
		addPhotos(own(r, r.need("albumid")), r.all("addr"));
		return FsbServer.ok();
	}

	public JSONObject album_delete(Req r) throws Exception {
		for (String id : r.all("albumids")) {
			albums.remove(own(r, id));
		}
		return FsbServer.ok();
	}

	public JSONObject album_photo_list(Req r) throws Exception {
		Album album = null;
		for (Album a : albums) {
			if (String.valueOf(a.id).equals(r.get("albumid"))) album = a;
		}
		if (album == null) throw new Refusal("相册不存在");
		JSONArray data = new JSONArray();
		for (Map.Entry<String, String> photo : album.photos.entrySet()) {
			data.put(new JSONObject().put("data_sid", photo.getKey()).put("addr", photo.getValue()));
		}
		return FsbServer.ok(data);
	}

	public JSONObject album_photo_delete(Req r) throws Exception {
		Album a = own(r, r.need("albumid"));
		if (a.photos.size() - r.all("photoid").size() < 3) throw new Refusal("删除剩余的照片不能少于3张");
		for (String id : r.all("photoid")) {
			a.photos.remove(id);
		}
		return FsbServer.ok();
	}
}
