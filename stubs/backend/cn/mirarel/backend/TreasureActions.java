/*
 * Part of the backend stand-in (see FsbServer): treasure fights. A treasure waits 12 hours for
 * someone to accept it, then runs 168 hours while users vote, as the client counts down; after
 * either it has ended.
 */
package cn.mirarel.backend;

import cn.mirarel.backend.FsbServer.Refusal;
import cn.mirarel.backend.FsbServer.Req;
import cn.mirarel.backend.FsbServer.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class TreasureActions {

	static final long HOUR = 3600 * 1000L;

	static class Treasure {
		int id;
		long seq;
		User owner, joiner;
		int score;
		String content, content2 = "";
		List<String> attachs1, attachs2 = new ArrayList<>();
		long dt2;
		int yeses1, yeses2;
		final Set<Integer> voters = new LinkedHashSet<>();
	}

	private final FsbServer server;
	final List<Treasure> treasures = new ArrayList<>();

	TreasureActions(FsbServer server) {
		this.server = server;
	}

	/** 0 running, 1 waiting, 2 ended. */
	int state(Treasure t) {
		boolean waiting = t.joiner == t.owner;
		boolean over = server.now() - t.dt2 > (waiting ? 12 : 168) * HOUR;
		return over ? 2 : waiting ? 1 : 0;
	}

	private Treasure treasure(String id) throws Refusal {
		for (Treasure t : treasures) {
			if (String.valueOf(t.id).equals(id)) return t;
		}
		throw new Refusal("斗宝不存在");
	}

	/** Every field any treasure screen reads. */
	private JSONObject row(Treasure t) throws Exception {
		return new JSONObject().put("data_sid", String.valueOf(t.id)).put("username", t.owner.username)
				.put("content", t.content).put("yeses1", t.yeses1).put("username2", t.joiner.username)
				.put("content2", t.content2).put("yeses2", t.yeses2).put("score", String.valueOf(t.score))
				.put("dt2", server.date(t.dt2)).put("serverdt", server.date(server.now()))
				.put("userimage", t.owner.userimage).put("userimage2", t.joiner.userimage)
				.put("userid", t.owner.id).put("userid2", t.joiner.id).put("attachs1", FsbServer.addrs(t.attachs1))
				.put("attachs2", FsbServer.addrs(t.attachs2));
	}

	/** The treasures in the state asked for, of one user when of is not null; the latest first. */
	private JSONObject list(Req r, User of) throws Exception {
		List<Treasure> picked = new ArrayList<>();
		for (Treasure t : treasures) {
			boolean mine = of == null || t.owner == of || t.joiner == of;
			if (mine && String.valueOf(state(t)).equals(r.get("state"))) picked.add(t);
		}
		picked.sort((a, b) -> Long.compare(b.seq, a.seq));
		List<JSONObject> rows = new ArrayList<>();
		for (Treasure t : picked) {
			rows.add(row(t));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject treasure_list(Req r) throws Exception {
		return list(r, null);
	}

	public JSONObject user_teasure(Req r) throws Exception {
		return list(r, server.owner(r));
	}

	public JSONObject treasure_search(Req r) throws Exception {
		String key = r.need("key");
		List<JSONObject> rows = new ArrayList<>();
		for (int ii = treasures.size() - 1; ii >= 0; ii--) {
			Treasure t = treasures.get(ii);
			if (t.content.contains(key) || t.content2.contains(key)) rows.add(row(t));
		}
		return FsbServer.page(r, rows);
	}

	public JSONObject treasure_view(Req r) throws Exception {
		return row(treasure(r.need("treasureid"))).put("result", "ok");
	}

	public JSONObject treasure_post(Req r) throws Exception {
		int score;
		try {
			score = Integer.parseInt(r.need("score"));
		} catch (NumberFormatException e) {
			throw new Refusal("悬赏积分不正确");
		}
		if (score < 0 || score > r.user.score) throw new Refusal("积分不足");
		Treasure t = new Treasure();
		t.id = server.newId();
		t.seq = t.id;
		t.owner = t.joiner = r.user;
		t.score = score;
		t.content = r.get("content") == null ? "" : r.get("content");
		t.attachs1 = r.all("attach_url");
		t.dt2 = server.now();
		treasures.add(t);
		return FsbServer.ok();
	}

	public JSONObject treasure_accept(Req r) throws Exception {
		Treasure t = treasure(r.need("treasureid"));
		if (state(t) != 1) throw new Refusal("该斗宝已不能应战");
		if (t.owner == r.user) throw new Refusal("不能应战自己的斗宝");
		t.joiner = r.user;
		t.content2 = r.get("content") == null ? "" : r.get("content");
		t.attachs2 = r.all("attach_url");
		t.dt2 = server.now();
		t.seq = server.newId();
		return FsbServer.ok();
	}

	public JSONObject treasure_rate(Req r) throws Exception {
		Treasure t = treasure(r.need("treasureid"));
		if (state(t) != 0) throw new Refusal("该斗宝不在进行中");
		if (!t.voters.add(r.user.id)) throw new Refusal("您已经投过票了");
		if ("up".equals(r.get("rate"))) t.yeses1++;
		else t.yeses2++;
		return FsbServer.ok();
	}
}
