/*
 * Part of the backend stand-in (see FsbServer): profiles, interests, score, following and the
 * uploaded files.
 */
package cn.mirarel.backend;

import cn.mirarel.backend.FsbServer.Refusal;
import cn.mirarel.backend.FsbServer.Req;
import cn.mirarel.backend.FsbServer.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActions {

	private final FsbServer server;

	UserActions(FsbServer server) {
		this.server = server;
	}

	private JSONArray types(List<String> ids) throws Exception {
		JSONArray types = new JSONArray();
		for (String id : ids) {
			types.put(new JSONObject().put("typeid", id).put("typename", FsbServer.TYPE_NAMES.get(FsbServer.TYPE_IDS.indexOf(id))));
		}
		return types;
	}

	private int followers(User u) {
		int count = 0;
		for (User other : server.users.values()) {
			if (other.following.contains(u.id)) count++;
		}
		return count;
	}

	public JSONObject user_profile(Req r) throws Exception {
		User u = server.owner(r);
		JSONObject answer = FsbServer.ok().put("username", u.username).put("sex", u.sex).put("usersign", u.usersign)
				.put("userlevel", u.userlevel).put("location", u.location).put("score", u.score)
				.put("topics", server.topics.topicCount(u)).put("replies", server.topics.replyCount(u)).put("focuses", u.following.size())
				.put("focused", followers(u)).put("userimage", u.userimage).put("types", types(u.types));
		if (r.user.following.contains(u.id)) answer.put("focus", "1");
		return answer;
	}

	public JSONObject user_modify(Req r) throws Exception {
		String name = r.need("username");
		String sign = r.get("usersign") == null ? "" : r.get("usersign");
		if (name.length() > 8) throw new Refusal("用户名长度不能大于8个字符");
		if (sign.length() > 24) throw new Refusal("个人签名长度不得大于24个字符");
		for (User other : server.users.values()) {
			if (other != r.user && other.username.equals(name)) throw new Refusal("用户名已被使用");
		}
		r.user.username = name;
		r.user.usersign = sign;
		r.user.sex = "1".equals(r.get("sex")) ? 1 : 2;
		if (r.get("location") != null) r.user.location = r.get("location");
		if (r.get("userimage") != null) r.user.userimage = r.get("userimage");
		return FsbServer.ok();
	}

	/** Stores the one uploaded file at a new path, and the same bytes under its _small name. */
	public JSONObject photo_upload(Req r) throws Exception {
		if (r.files.size() != 1) throw new Refusal("上传失败");
		byte[] data = r.files.values().iterator().next();
		String path = "up/file" + r.user.id + "_" + server.newId() + ".jpg";
		server.files.put(path, data);
		server.files.put(path.replace(".jpg", "_small.jpg"), data);
		return FsbServer.ok().put("url", path);
	}

	public JSONObject info_topic_type(Req r) throws Exception {
		return FsbServer.ok().put("topic_types", types(FsbServer.TYPE_IDS));
	}

	public JSONObject user_topictype_list(Req r) throws Exception {
		return FsbServer.ok(types(r.user.types));
	}

	public JSONObject user_score_count(Req r) throws Exception {
		return FsbServer.ok().put("count", r.user.scoreLog.size());
	}

	public JSONObject user_score(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<>(r.user.scoreLog);
		Collections.reverse(rows);
		return FsbServer.page(r, rows);
	}

	public JSONObject user_focus(Req r) throws Exception {
		User other = server.user(r.need("userid2"));
		if (other == r.user) throw new Refusal("不能关注自己");
		if (!r.user.following.remove(other.id)) r.user.following.add(other.id);
		return FsbServer.ok();
	}

	/** A user as the user lists show one, keyed by the user id. */
	JSONObject row(User u) throws Exception {
		return server.userFields(u).put("data_sid", String.valueOf(u.id));
	}

	public JSONObject user_focus_list(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Integer id : server.owner(r).following) {
			rows.add(row(server.users.get(id)));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject user_focused_list(Req r) throws Exception {
		User u = server.owner(r);
		List<JSONObject> rows = new ArrayList<>();
		for (User other : server.users.values()) {
			if (other.following.contains(u.id)) rows.add(row(other));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject user_search(Req r) throws Exception {
		String name = r.get("username") == null ? "" : r.get("username");
		List<JSONObject> rows = new ArrayList<>();
		for (User other : server.users.values()) {
			if (other.username.contains(name)) rows.add(row(other));
		}
		return FsbServer.page(r, rows);
	}
}
