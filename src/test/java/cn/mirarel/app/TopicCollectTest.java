/*
 * Checks the topic favourites screen. Two topics are posted and favourited through backend calls,
 * and then TopicCollectActivity is built and its list is awaited. The list is checked for its
 * heading and end-of-list footer, and a row click is followed to the topic view intent.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TopicCollectTest extends AppTestBase {

	@Test
	public void olderFavouritesScreenListsTwoAndOpensATopic() throws Exception {
		JSONObject me = signIn("fox", "13200000001");
		call(me, "topic_post", "typeid", "100", "title", "石斧", "content", "新石器");
		call(me, "topic_post", "typeid", "200", "title", "竹简", "content", "秦代");
		for (int ii = 0; ii < 2; ii++) {
			// Each pass re-reads the user's topics and favourites the ii-th one, so both posted
			// topics end up favourited.
			String id = call(me, "user_topic", "sid", "-1", "updown", "0").getJSONArray("data").getJSONObject(ii).getString("data_iid");
			call(me, "user_favoriteadd", "topicid", id);
		}
		TopicCollectActivity collect = Robolectric.buildActivity(TopicCollectActivity.class).setup().get();
		ListView list = (ListView) collect.findViewById(R.id.auto_load_list_view);
		// Two favourites give an adapter count of 4, so two entries are not favourites. Item 1 is
		// used as the first favourite below, so one of those entries comes before the rows.
		waitFor(() -> list.getAdapter().getCount() == 4 && list.getChildCount() == 4);
		assertEquals("话题收藏", text(collect, R.id.my_topic_collect));
		assertEquals(context.getString(R.string.load_full), text(collect, R.id.tv_footer_load));
		assertEquals(false, collect.isFinishing());
		JSONObject first = (JSONObject) list.getAdapter().getItem(1);
		// Position 1 and id 1 mimic tapping the first favourite's row; the started intent must
		// carry that item's topicid.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent topic = shadowOf(collect).getNextStartedActivity();
		assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(first.getString("topicid"), topic.getStringExtra("topicid"));
	}
}
