package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BoardSearchTest extends AppTestBase {

	@Test
	public void boardListsTopicsAndOpensOne() throws Exception {
		JSONObject me = signIn("amy", "13600000001");
		call(me, "topic_post", "typeid", "100", "title", "汉代玉璧", "content", "");
		call(me, "topic_post", "typeid", "200", "title", "唐三彩", "content", "");
		String first = call(me, "board_topic", "sid", "-1", "updown", "0").getJSONArray("data").getJSONObject(0).getString("data_sid");
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		click(main, R.id.btnBoard);
		View board = main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof BoardHotTopicFragment).findFirst().get().getView();
		waitFor(() -> rows(board).GetItemCount() == 2);
		RecyclerView list = (RecyclerView) board.findViewById(android.R.id.list);
		// The click goes to the row's topic_info_linearLayout child, not the row view. The started
		// intent is read at once, so the click must start the activity without going through a
		// thread.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.topic_info_linearLayout).performClick();
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(first, topic.getStringExtra("topicid"));
	}

	private View search(SearchActivity search, int tab, String word) throws Exception {
		type(search, R.id.search_content, word);
		click(search, tab);
		// Idling runs whatever the tab click posted before the results frame is looked up. The
		// wait then stops on two rows, or on any footer text for a search that finds nothing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View results = search.findViewById(R.id.search_main_frame);
		waitFor(() -> rows(results).GetItemCount() == 2 || !footer(results).isEmpty());
		return results;
	}

	@Test
	public void eachSearchTabFindsByWordAndOpensTheRow() throws Exception {
		JSONObject me = signIn("瓷友甲", "13600000002");
		JSONObject other = register("瓷友乙", "13600000003", "pw");
		call(me, "topic_post", "typeid", "310", "title", "青花瓷盘", "content", "");
		call(me, "topic_post", "typeid", "310", "title", "粉彩", "content", "一只瓷瓶");
		call(me, "treasure_post", "score", "10", "content", "我的瓷碗");
		call(other, "treasure_post", "score", "10", "content", "瓷枕");
		// me accepts the other account's treasure, found by its content. This gives the treasure
		// tab two rows, and the row taps below show that they open different screens.
		call(me, "treasure_accept", "treasureid", call(me, "treasure_search", "key", "瓷枕").getJSONArray("data")
				.getJSONObject(0).getString("data_sid"), "content", "应战");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

		View topics = search(search, R.id.tab_topic, "瓷");
		assertEquals(2, rows(topics).GetItemCount());
		clickRow(topics, 0);
		// Topic rows carry their id in data_iid, and the row click must pass that value on as
		// topicid.
		assertEquals(rows(topics).getAdapters().get(0).getString("data_iid"),
				shadowOf(search).getNextStartedActivity().getStringExtra("topicid"));

		View treasures = search(search, R.id.tab_treasure, "瓷");
		assertEquals(2, rows(treasures).GetItemCount());
		clickRow(treasures, 0);
		Intent running = shadowOf(search).getNextStartedActivity();
		assertEquals(TreasureDetailActivity.class.getName(), running.getComponent().getClassName());
		JSONObject row = rows(treasures).getAdapters().get(0);
		// A result with the row's data_sid and rate_state 2 must change the row in place: the
		// JSONObject fetched before the result now reads yeses2 as "1".
		shadowOf(search).receiveResult(running, 1, new Intent().putExtra("data_sid", row.getString("data_sid")).putExtra("rate_state", 2));
		assertEquals("1", row.getString("yeses2"));
		clickRow(treasures, 1);
		assertEquals(TreasureJoinUIActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		View users = search(search, R.id.tab_user, "瓷友");
		assertEquals(2, rows(users).GetItemCount());
		// Both registered names contain 瓷友, so two user rows come back. The tap on row 1 must open
		// the other account.
		clickRow(users, 1);
		assertEquals(other.getString("userid"), shadowOf(search).getNextStartedActivity().getStringExtra("data_sid"));

		// A word no user name holds leaves no rows, and the footer shows the no_data string
		// instead.
		View none = search(search, R.id.tab_user, "铜");
		assertEquals(0, rows(none).GetItemCount());
		assertEquals(context.getString(R.string.no_data), footer(none));
	}
}
