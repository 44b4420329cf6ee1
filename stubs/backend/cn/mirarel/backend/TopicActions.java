/*
 * Part of the backend stand-in (see FsbServer): topics, replies, comments and favourites, with
 * the lists built on them (the topic feed, the board, search, a user's topics and replies).
 */
package cn.mirarel.backend;

import cn.mirarel.backend.FsbServer.Refusal;
import cn.mirarel.backend.FsbServer.Req;
import cn.mirarel.backend.FsbServer.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicActions {

	static class Topic {
		int id;
		long seq;
		User user;
		String typeid, title, content;
		List<String> attachs;
		long dt0;
		final Set<Integer> eyes = new LinkedHashSet<>();
		final Map<Integer, Long> favs = new LinkedHashMap<>();
		final Set<Integer> invited = new LinkedHashSet<>();
	}

	static class Reply {
		int id;
		long seq;
		Topic topic;
		User user;
		String content;
		long dt;
		final Set<Integer> ratedBy = new LinkedHashSet<>();
		final Map<Integer, Long> favs = new LinkedHashMap<>();
	}

	static class Comment {
		int id;
		long seq;
		String ownertype, ownerid;
		User user;
		String content;
		long dt;
		final Set<Integer> ratedBy = new LinkedHashSet<>();
	}

	private final FsbServer server;
	final List<Topic> topics = new ArrayList<>();
	final List<Reply> replies = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();

	TopicActions(FsbServer server) {
		this.server = server;
	}

	// ---- lookups and rows ----

	Topic topic(String id) throws Refusal {
		for (Topic t : topics) {
			if (String.valueOf(t.id).equals(id)) return t;
		}
		throw new Refusal("话题不存在");
	}

	private Reply reply(String id) throws Refusal {
		for (Reply rp : replies) {
			if (String.valueOf(rp.id).equals(id)) return rp;
		}
		throw new Refusal("回答不存在");
	}

	List<Reply> repliesOf(Topic t) {
		List<Reply> list = new ArrayList<>();
		for (Reply rp : replies) {
			if (rp.topic == t) list.add(rp);
		}
		return list;
	}

	int topicCount(User u) {
		int count = 0;
		for (Topic t : topics) {
			if (t.user == u) count++;
		}
		return count;
	}

	int replyCount(User u) {
		int count = 0;
		for (Reply rp : replies) {
			if (rp.user == u) count++;
		}
		return count;
	}

	/** The most liked reply, the earliest among equals; null when there is none. */
	private Reply best(Topic t) {
		Reply best = null;
		for (Reply rp : repliesOf(t)) {
			if (best == null || rp.ratedBy.size() > best.ratedBy.size()) best = rp;
		}
		return best;
	}

	private int dtmin(long millis) {
		return (int) ((server.now() - millis) / 60000);
	}

	/** The fields the topic lists share (topic_search shape). */
	private JSONObject topicRow(Topic t) throws Exception {
		Reply best = best(t);
		JSONObject row = new JSONObject().put("data_sid", String.valueOf(t.id)).put("data_iid", String.valueOf(t.id))
				.put("topicid", String.valueOf(t.id)).put("typeid", t.typeid).put("title", t.title)
				.put("content", t.content).put("dt0", server.date(t.dt0)).put("reply_best_id", best == null ? 0 : best.id)
				.put("reply_best_content", best == null ? "" : best.content)
				.put("reply_yeses", String.valueOf(best == null ? 0 : best.ratedBy.size()))
				.put("reply_best_user_image", best == null ? "" : best.user.userimage);
		if (!t.attachs.isEmpty()) row.put("attachs", FsbServer.addrs(t.attachs));
		return row;
	}

	private List<Topic> newestFirst(List<Topic> list) {
		List<Topic> sorted = new ArrayList<>(list);
		sorted.sort(Comparator.comparingLong((Topic t) -> t.seq).reversed());
		return sorted;
	}

	// ---- the topic feed and a topic ----

	public JSONObject topic_list(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Topic t : newestFirst(topics)) {
			Reply best = best(t);
			JSONObject row = server.userFields(t.user).put("data_sid", t.seq).put("data_iid", String.valueOf(t.id))
					.put("typeid", t.typeid).put("title", t.title).put("reply_best_id", best == null ? "0" : String.valueOf(best.id))
					.put("dtmin", dtmin(t.dt0)).put("dt0", server.date(t.dt0));
			if (best != null) row.put("reply_yeses", String.valueOf(best.ratedBy.size())).put("reply_best_content", best.content);
			if (!t.attachs.isEmpty()) row.put("attachs", FsbServer.addrs(t.attachs));
			rows.add(row);
		}
		return FsbServer.scroll(r, rows);
	}

	public JSONObject topic_post(Req r) throws Exception {
		if (!FsbServer.TYPE_IDS.contains(r.get("typeid"))) throw new Refusal("请选择话题分类");
		Topic t = new Topic();
		t.id = server.newId();
		t.seq = server.newId();
		t.user = r.user;
		t.typeid = r.get("typeid");
		t.title = r.need("title");
		t.content = r.get("content") == null ? "" : r.get("content");
		t.attachs = r.all("attach_url");
		t.dt0 = server.now();
		topics.add(t);
		server.addScore(r.user, "10", "发表话题", 5);
		return FsbServer.ok();
	}

	public JSONObject topic_view(Req r) throws Exception {
		Topic t = topic(r.need("topicid"));
		t.eyes.add(r.user.id);
		JSONObject answer = FsbServer.ok().put("typeid", t.typeid).put("title", t.title).put("content", t.content)
				.put("replies", repliesOf(t).size()).put("userid", t.user.id).put("username", t.user.username)
				.put("dt0", server.date(t.dt0)).put("eyes", String.valueOf(t.eyes.size()))
				.put("userlevel", t.user.userlevel).put("usercolor", "333333").put("usersex", t.user.sex);
		if (t.favs.containsKey(r.user.id)) answer.put("user_favorite", "1");
		if (!t.attachs.isEmpty()) answer.put("attachs", FsbServer.addrs(t.attachs));
		JSONArray eyeList = new JSONArray();
		for (Integer id : t.eyes) {
			eyeList.put(new JSONObject().put("userid", id).put("user_image", server.users.get(id).userimage));
		}
		return answer.put("eye_list", eyeList);
	}

	public JSONObject user_favoriteadd(Req r) throws Exception {
		Topic t = topic(r.need("topicid"));
		if (t.favs.remove(r.user.id) == null) t.favs.put(r.user.id, server.now());
		return FsbServer.ok();
	}

	public JSONObject topic_eye(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Integer id : topic(r.need("topicid")).eyes) {
			rows.add(server.userFields(server.users.get(id)).put("data_sid", String.valueOf(id)));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject topic_invite(Req r) throws Exception {
		topic(r.need("topicid")).invited.add(server.user(r.need("userid2")).id);
		return FsbServer.ok();
	}

	// ---- replies ----

	public JSONObject reply_post(Req r) throws Exception {
		Topic t = topic(r.need("topicid"));
		Reply rp = new Reply();
		rp.id = server.newId();
		rp.seq = server.newId();
		rp.topic = t;
		rp.user = r.user;
		rp.content = r.need("content");
		rp.dt = server.now();
		replies.add(rp);
		t.seq = server.newId();
		server.addScore(r.user, "20", "发表回复", 2);
		return FsbServer.ok();
	}

	public JSONObject reply_list(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Reply rp : repliesOf(topic(r.need("topicid")))) {
			rows.add(0, new JSONObject().put("data_sid", rp.seq).put("data_iid", String.valueOf(rp.id))
					.put("userid", rp.user.id).put("username", rp.user.username).put("user_image", rp.user.userimage)
					.put("content", rp.content).put("reply_rate", rp.ratedBy.size()));
		}
		return FsbServer.scroll(r, rows);
	}

	public JSONObject reply_view(Req r) throws Exception {
		Reply rp = reply(r.need("replyid"));
		JSONObject answer = FsbServer.ok().put("topic_title", rp.topic.title).put("reply_username", rp.user.username)
				.put("reply_usersign", rp.user.usersign).put("reply_rate", rp.ratedBy.size()).put("userid", rp.user.id);
		if (rp.favs.containsKey(r.user.id)) answer.put("user_favorite", "1");
		if (rp.ratedBy.contains(r.user.id)) answer.put("user_rated", "1");
		return answer.put("userlevel", rp.user.userlevel).put("usercolor", "333333").put("usersex", rp.user.sex)
				.put("comments", commentsOf("1", String.valueOf(rp.id)).size()).put("reply_userimage", rp.user.userimage)
				.put("content", rp.content);
	}

	public JSONObject reply_rate(Req r) throws Exception {
		Reply rp = reply(r.need("replyid"));
		if (!rp.ratedBy.add(r.user.id)) throw new Refusal("您已经赞过了");
		server.addScore(rp.user, "30", "收获点赞", 1);
		return FsbServer.ok();
	}

	public JSONObject user_fav_reply_add(Req r) throws Exception {
		Reply rp = reply(r.need("replyid"));
		if (rp.favs.remove(r.user.id) == null) rp.favs.put(r.user.id, server.now());
		return FsbServer.ok();
	}

	// ---- comments (on topics 0, replies 1 and treasures 2) ----

	List<Comment> commentsOf(String ownertype, String ownerid) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) {
			if (c.ownertype.equals(ownertype) && c.ownerid.equals(ownerid)) list.add(0, c);
		}
		return list;
	}

	public JSONObject comment_list(Req r) throws Exception {
		List<Comment> list = commentsOf(r.need("ownertype"), r.need("ownerid"));
		List<JSONObject> rows = new ArrayList<>();
		for (Comment c : list) {
			rows.add(new JSONObject().put("data_sid", c.seq).put("data_iid", String.valueOf(c.id)).put("userid", c.user.id)
					.put("username", c.user.username).put("user_image", c.user.userimage).put("content", c.content)
					.put("dtmin", dtmin(c.dt)).put("dt", server.date(c.dt)).put("rates", c.ratedBy.size()));
		}
		return FsbServer.scroll(r, rows).put("comments", list.size());
	}

	public JSONObject comment_post(Req r) throws Exception {
		Comment c = new Comment();
		c.ownertype = r.need("ownertype");
		c.ownerid = r.need("ownerid");
		if ("0".equals(c.ownertype)) topic(c.ownerid);
		if ("1".equals(c.ownertype)) reply(c.ownerid);
		c.id = server.newId();
		c.seq = server.newId();
		c.user = r.user;
		c.content = r.need("comment");
		c.dt = server.now();
		comments.add(c);
		return FsbServer.ok();
	}

	public JSONObject comment_rate(Req r) throws Exception {
		for (Comment c : comments) {
			if (String.valueOf(c.seq).equals(r.get("commentid")) || String.valueOf(c.id).equals(r.get("commentid"))) {
				if (!c.ratedBy.add(r.user.id)) throw new Refusal("您已经赞过了");
				return FsbServer.ok();
			}
		}
		throw new Refusal("评论不存在");
	}

	// ---- lists of topics and replies ----

	public JSONObject user_topic(Req r) throws Exception {
		User owner = server.owner(r);
		List<JSONObject> rows = new ArrayList<>();
		for (Topic t : newestFirst(topics)) {
			if (t.user == owner) rows.add(topicRow(t));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject topic_search(Req r) throws Exception {
		String key = r.need("key");
		List<JSONObject> rows = new ArrayList<>();
		for (Topic t : newestFirst(topics)) {
			if (t.title.contains(key) || t.content.contains(key)) rows.add(topicRow(t));
		}
		return FsbServer.page(r, rows);
	}

	/** The topics with the most replies, newest first among equals. */
	public JSONObject board_topic(Req r) throws Exception {
		List<Topic> hot = newestFirst(topics);
		hot.sort(Comparator.comparingInt((Topic t) -> repliesOf(t).size()).reversed());
		List<JSONObject> rows = new ArrayList<>();
		for (Topic t : hot) {
			JSONArray latest = new JSONArray();
			List<Reply> list = repliesOf(t);
			Collections.reverse(list);
			for (Reply rp : list) {
				latest.put(new JSONObject().put("user_image", rp.user.userimage).put("content", rp.content));
			}
			rows.add(topicRow(t).put("replies", latest));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject user_reply_list(Req r) throws Exception {
		User owner = server.owner(r);
		List<JSONObject> rows = new ArrayList<>();
		for (Reply rp : replies) {
			if (rp.user == owner) {
				rows.add(0, new JSONObject().put("data_sid", String.valueOf(rp.id)).put("typeid", rp.topic.typeid)
						.put("title", rp.topic.title).put("username", rp.user.username).put("dt", server.date(rp.dt)));
			}
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject user_favoritelist(Req r) throws Exception {
		User owner = server.owner(r);
		List<Topic> faved = new ArrayList<>();
		for (Topic t : topics) {
			if (t.favs.containsKey(owner.id)) faved.add(t);
		}
		faved.sort(Comparator.comparingLong((Topic t) -> t.favs.get(owner.id)).reversed());
		List<JSONObject> rows = new ArrayList<>();
		for (Topic t : faved) {
			rows.add(topicRow(t).put("fav_dt", server.date(t.favs.get(owner.id))));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject user_fav_reply_list(Req r) throws Exception {
		User owner = server.owner(r);
		List<JSONObject> rows = new ArrayList<>();
		for (Reply rp : replies) {
			if (rp.favs.containsKey(owner.id)) {
				rows.add(0, new JSONObject().put("data_sid", String.valueOf(rp.id)).put("replyid", String.valueOf(rp.id))
						.put("typeid", rp.topic.typeid).put("title", rp.topic.title).put("usercolor", "333333")
						.put("usersex", rp.user.sex).put("username", rp.user.username).put("userlevel", rp.user.userlevel)
						.put("reply_best_user_image", rp.user.userimage).put("reply_best_content", rp.content)
						.put("fav_dt", server.date(rp.favs.get(owner.id))));
			}
		}
		return FsbServer.page(r, rows);
	}
}
