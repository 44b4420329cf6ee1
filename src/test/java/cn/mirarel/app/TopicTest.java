/*
 * Exercises the topic screens end to end: the main feed with pulls for newer and older pages, the
 * topic view with its replies, pictures and watchers, posting topics and replies with pictures,
 * inviting users, reply likes and favourites, and comments. Each test seeds data with register and
 * call and builds the activity under Robolectric. It waits for asynchronous loads with waitFor,
 * then checks views, toasts, next started intents and backend state. Two tests end by running an
 * upload thread directly through said and expect exactly one message, tagged as success.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThreadWithUplod;
import cn.mirarel.app.util.UserInfo;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TopicTest extends AppTestBase {

	/**
	 * Reads the topic_title text of the index-th row of a feed container, so each row must contain
	 * a view with that id.
	 */
	private String title(ViewGroup rows, int index) {
		return ((TextView) rows.getChildAt(index).findViewById(R.id.topic_title)).getText().toString();
	}

	/** A finger moving from y1 to y2 on a scroll view of the template. */
	private static void pull(HttpScrollViewTemplate scroll, float y1, float y2) {
		// Down and up share one down time and are 100 ms apart, and they go straight to onTouch
		// rather than being dispatched. pull(scroll, 300, 100) moves the finger up 200 px, which
		// the feed test uses at the bottom to load older topics. pull(scroll, 100, 300) moves it
		// down, which the feed test uses at the top to load newer ones.
		long now = SystemClock.uptimeMillis();
		scroll.onTouch(scroll, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y1, 0));
		scroll.onTouch(scroll, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y2, 0));
	}

	private String topicId(JSONObject account, String title) throws Exception {
		// Takes the first search hit, so each test uses titles distinct enough that the intended
		// topic comes first.
		return call(account, "topic_search", "key", title).getJSONArray("data").getJSONObject(0).getString("data_iid");
	}

	@Test
	public void feedLoadsNewerAndOlderPagesWithoutDuplicates() throws Exception {
		JSONObject me = signIn("ann", "13500000001");
		// Twelve topics, 话题0 through 话题11. The first load shows ten rows, newest first, so 话题11 is
		// row 0.
		for (int ii = 0; ii < 12; ii++) {
			call(me, "topic_post", "typeid", "100", "title", "话题" + ii, "content", "");
		}
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		TopicScrollView2 scroll = (TopicScrollView2) main.findViewById(R.id.mainScrollView);
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.mainVG);
		waitFor(() -> rows.getChildCount() == 10);
		assertEquals("话题11", title(rows, 0));
		// A huge y scrolls to the bottom, so the following upward pull fetches the older page: the
		// two remaining topics bring the rows to 12, with 话题0 last.
		scroll.scrollTo(0, 100000);
		pull(scroll, 300, 100);
		waitFor(() -> rows.getChildCount() == 12);
		assertEquals("话题0", title(rows, 11));

		// A newer topic and a reply to 话题5 are followed by a downward pull at the top. The reply
		// is expected to bring 话题5 to row 0, ahead of the new topic. The row count of 13 rather
		// than 14 means the already shown 话题5 is moved, not listed twice.
		call(me, "topic_post", "typeid", "100", "title", "新话题", "content", "");
		call(me, "reply_post", "topicid", topicId(me, "话题5"), "content", "回答");
		scroll.scrollTo(0, 0);
		pull(scroll, 100, 300);
		waitFor(() -> "话题5".equals(title(rows, 0)));
		assertEquals("新话题", title(rows, 1));
		assertEquals(13, rows.getChildCount());

		// Row 1 now holds 新话题, so its click must open the topic view with that topic's id.
		rows.getChildAt(1).performClick();
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(topicId(me, "新话题"), topic.getStringExtra("topicid"));
	}

	@Test
	public void topicShowsItsRepliesAndOpensPicturesUsersAndReplies() throws Exception {
		JSONObject me = signIn("ben", "13500000002");
		JSONObject bob = register("bob", "13500000003", "pw");
		// The category text asserted below is the one the topic view shows for typeid 300, and the
		// single upload gives the one picture clicked later.
		call(bob, "topic_post", "typeid", "300", "title", "宋瓷", "content", "一件汝窑", "attach_url", upload(bob));
		String topicid = topicId(bob, "宋瓷");
		call(bob, "reply_post", "topicid", topicid, "content", "真品");
		TopicViewActivity topic = start(TopicViewActivity.class, "topicid", topicid);
		ViewGroup replies = (ViewGroup) topic.findViewById(R.id.mainVG);
		waitFor(() -> replies.getChildCount() == 1 && "宋瓷".equals(text(topic, R.id.topic_title)));
		assertEquals("关于书画", text(topic, R.id.topic));
		// No topic_view call was made for this topic, so the watcher count of 1 comes from opening
		// this screen.
		assertEquals("1", text(topic, R.id.eyes));

		click(topic, R.id.topic_favorite);
		// Favouriting is checked on the backend, through the signed-in user's id in the topic's
		// favourites, because the click starts nothing to inspect.
		waitFor(() -> server.topicFavourites(topicid).contains(me.optInt("userid")));
		((ViewGroup) topic.findViewById(R.id.topic_image)).getChildAt(0).performClick();
		// Tapping the first attached picture opens the large image view with the tag
		// image_topic_0.
		Intent big = shadowOf(topic).getNextStartedActivity();
		assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
		assertEquals("image_topic_0", big.getStringExtra("tag"));
		BigImageActivity picture = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
		android.widget.ImageView image = (android.widget.ImageView) picture.findViewById(R.id.big_image);
		waitFor(() -> image.getDrawable() != null);
		// A down and an up at the same point, 50 ms apart, are expected to close the picture
		// screen.
		long now = SystemClock.uptimeMillis();
		picture.onTouch(image, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		picture.onTouch(image, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(picture.isFinishing());
		((ViewGroup) topic.findViewById(R.id.eye_images)).getChildAt(0).performClick();
		// The first watcher icon is expected to belong to the signed-in user and to open a screen
		// with that id as data_sid.
		assertEquals(me.getString("userid"), shadowOf(topic).getNextStartedActivity().getStringExtra("data_sid"));
		((ViewGroup) topic.findViewById(R.id.topic_username).getParent()).performClick();
		// The author's row, which is the parent of the user name, opens the author's page the same
		// way.
		assertEquals(bob.getString("userid"), shadowOf(topic).getNextStartedActivity().getStringExtra("data_sid"));
		replies.getChildAt(0).performClick();
		Intent reply = shadowOf(topic).getNextStartedActivity();
		assertEquals(ReplyViewActivity.class.getName(), reply.getComponent().getClassName());
		// The reply row must open ReplyViewActivity with the id the backend lists for bob's only
		// reply.
		assertEquals(call(bob, "user_reply_list").getJSONArray("data").getJSONObject(0).getString("data_sid"),
				reply.getStringExtra("replyid"));
	}

	@Test
	public void replyWithPictureShowsInTheTopic() throws Exception {
		signIn("cat", "13500000004");
		JSONObject bob = register("bob", "13500000005", "pw");
		call(bob, "topic_post", "typeid", "100", "title", "陶罐", "content", "");
		String topicid = topicId(bob, "陶罐");
		ActivityController<TopicViewActivity> topic = Robolectric.buildActivity(TopicViewActivity.class,
				new Intent(context, TopicViewActivity.class).putExtra("topicid", topicid)).setup();
		waitFor(() -> "陶罐".equals(text(topic.get(), R.id.topic_title)));
		clickText(topic.get(), "回答");
		TopicReplyActivity reply = Robolectric.buildActivity(TopicReplyActivity.class,
				shadowOf(topic.get()).getNextStartedActivity()).setup().get();
		// The topic is paused while the reply screen is in front and resumed at the end, and the
		// new reply row is only expected after that resume.
		topic.pause();
		type(reply, R.id.editContent, "是新石器时代的");
		// Delivering request code 2001 with a picture Uri gives the editor its first picture,
		// which it marks in the text as <图片1>.
		reply.onActivityResult(2001, Activity.RESULT_OK, new Intent().setData(picture("pot.jpg")));
		assertEquals("是新石器时代的<图片1>", text(reply, R.id.editContent));
		clickText(reply, "发布");
		waitFor(reply::isFinishing);
		String content = call(bob, "reply_list", "topicid", topicid).getJSONArray("data").getJSONObject(0).getString("content");
		// Posting replaces the marker with the uploaded path in backticks, for example
		// 是新石器时代的`image-up/file12_3.jpg`; the pattern allows any numbers.
		assertTrue(content, content.matches("是新石器时代的`image-up/file\\d+_\\d+\\.jpg`"));
		topic.resume();
		waitFor(() -> ((ViewGroup) topic.get().findViewById(R.id.mainVG)).getChildCount() == 1);
		// The expected label ends with a space, so any change to its spacing fails this check.
		assertEquals("共有 1 条回答 ", text(topic.get(), R.id.topic_replies));
		// Builds the same signed query suffix the app appends, so the thread below can be run
		// directly against the backend.
		String sign = AppUtil.signParameter(UserInfo.load(context));
		// A text-only reply with an empty picture map must produce exactly one message, tagged
		// HTTP_TAG_OK.
		List<AppMsgData> said = said(h -> new TopicReplyThread(context, h, host, "/fsb?action=photo_upload" + sign,
				"/fsb?action=reply_post" + sign, 5000, topicid, "再答", new HashMap<>(), 800));
		assertEquals(1, said.size());
		assertEquals(TopicReplyThread.HTTP_TAG_OK, said.get(0).getTag());
	}

	@Test
	public void postTopicRefusesEmptyTitleThenShowsInFeedAndMyTopics() throws Exception {
		JSONObject me = signIn("dan", "13500000006");
		TopicAddActivity add = Robolectric.buildActivity(TopicAddActivity.class).setup().get();
		// With no title, publishing is refused by a toast that is already shown when the click
		// returns.
		clickText(add, "发布");
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((Spinner) add.findViewById(R.id.type)).setSelection(2);
		// The spinner position 2, set just above, is expected to post typeid 120, as asserted
		// after the post.
		type(add, R.id.editTitle, "紫檀笔筒");
		type(add, R.id.editContent, "清代");
		add.onActivityResult(2001, Activity.RESULT_OK, new Intent().setData(picture("pen.jpg")));
		clickText(add, "发布");
		// The screen finishes only after the upload and post complete, so waiting for it comes
		// before the backend is read.
		waitFor(add::isFinishing);
		JSONObject mine = call(me, "user_topic").getJSONArray("data").getJSONObject(0);
		assertEquals("紫檀笔筒", mine.getString("title"));
		assertEquals("120", mine.getString("typeid"));
		assertEquals(1, mine.getJSONArray("attachs").length());
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.mainVG);
		waitFor(() -> rows.getChildCount() == 1 && "紫檀笔筒".equals(title(rows, 0)));
		String sign = AppUtil.signParameter(UserInfo.load(context));
		// Runs the topic upload thread directly with three field names matched by position to
		// three values and no pictures. It expects exactly one success message.
		List<AppMsgData> said = said(h -> new HttpThreadWithUplod(context, h, host, "/fsb?action=photo_upload" + sign,
				"/fsb?action=topic_post" + sign, 5000, new String[] { "typeid", "title", "content" },
				new String[] { "100", "铜镜", "" }, new HashMap<>(), 800, 1.5));
		assertEquals(1, said.size());
		assertEquals(HttpThreadWithUplod.HTTP_TAG_OK, said.get(0).getTag());
	}

	@Test
	public void watchersListAndInviteAUser() throws Exception {
		JSONObject me = signIn("eve", "13500000007");
		JSONObject bob = register("bob", "13500000008", "pw");
		JSONObject carl = register("carl", "13500000009", "pw");
		call(bob, "topic_post", "typeid", "100", "title", "铜镜", "content", "");
		String topicid = topicId(bob, "铜镜");
		// Views by bob and then carl give two watcher rows, and row 1 is expected to be carl.
		call(bob, "topic_view", "topicid", topicid);
		call(carl, "topic_view", "topicid", topicid);
		TopicEyeActivity eyes = start(TopicEyeActivity.class, "topicid", topicid);
		waitFor(() -> rows(eyes.findViewById(android.R.id.content)).GetItemCount() == 2);
		clickRow(eyes.findViewById(android.R.id.content), 1);
		assertEquals(carl.getString("userid"), shadowOf(eyes).getNextStartedActivity().getStringExtra("data_sid"));

		TopicInviteActivity invite = start(TopicInviteActivity.class, "topicid", topicid);
		// The search text car must match carl alone, not bob.
		type(invite, R.id.search_content, "car");
		click(invite, R.id.search_btn);
		waitFor(() -> rows(invite.findViewById(android.R.id.content)).GetItemCount() == 1);
		clickRow(invite.findViewById(android.R.id.content), 0);
		waitFor(invite::isFinishing);
		// The chosen user id is handed back through the MyApp data entry selectedUser and is also
		// recorded on the backend as invited.
		assertEquals(carl.getString("userid"), ((MyApp) invite.getApplication()).getData("selectedUser"));
		assertTrue(server.topicInvited(topicid).contains(carl.getInt("userid")));
	}

	@Test
	public void replyViewLikesOnceFavoritesAndShowsInlinePictures() throws Exception {
		JSONObject me = signIn("fay", "13500000010");
		JSONObject bob = register("bob", "13500000011", "pw");
		call(bob, "topic_post", "typeid", "100", "title", "瓦当", "content", "");
		// The upload path is embedded in backticks with an image- prefix. The reply therefore
		// splits into text, picture and text: three children with an ImageView in the middle.
		call(bob, "reply_post", "topicid", topicId(bob, "瓦当"), "content", "看`image-" + upload(bob) + "`汉代");
		String replyid = call(bob, "user_reply_list").getJSONArray("data").getJSONObject(0).getString("data_sid");
		ReplyViewActivity reply = Robolectric.buildActivity(ReplyViewActivity.class, new Intent(context, ReplyViewActivity.class)
				.putExtra("replyid", replyid).putExtra("userid", bob.getString("userid"))).setup().get();
		ViewGroup content = (ViewGroup) reply.findViewById(R.id.mainVG);
		waitFor(() -> "瓦当".equals(text(reply, R.id.topic_title)) && content.getChildCount() == 3);
		waitFor(() -> "参与回答：1  被关注：0".equals(text(reply, R.id.reply_user_ext3)));
		assertTrue(content.getChildAt(1) instanceof android.widget.ImageView);
		assertEquals("0", text(reply, R.id.reply_rate));
		click(reply, R.id.user_rated);
		waitFor(() -> "1".equals(text(reply, R.id.reply_rate)));
		click(reply, R.id.user_rated);
		// The repeat like is checked right after the click, without waiting, so it is refused
		// before the count could change again.
		assertEquals("请勿重复点赞", ShadowToast.getTextOfLatestToast());
		click(reply, R.id.reply_favorite);
		// Favouriting the reply is confirmed through the signed-in user's favourite reply list on
		// the backend.
		waitFor(() -> call(me, "user_fav_reply_list").optJSONArray("data").length() == 1);
	}

	@Test
	public void commentsListPostAndRefuseEmpty() throws Exception {
		JSONObject me = signIn("gil", "13500000012");
		call(me, "topic_post", "typeid", "100", "title", "木雕", "content", "");
		String topicid = topicId(me, "木雕");
		// ownertype 0 with a topic id as ownerid attaches the comment to that topic, matching the
		// intent extras used below.
		call(me, "comment_post", "ownertype", "0", "ownerid", topicid, "comment", "第一条");
		Intent intent = new Intent(context, CommentViewActivity.class).putExtra("ownertype", "0").putExtra("ownerid", topicid);
		CommentViewActivity comments = Robolectric.buildActivity(CommentViewActivity.class, intent).setup().get();
		ViewGroup rows = (ViewGroup) comments.findViewById(R.id.mainVG);
		waitFor(() -> rows.getChildCount() == 1);
		clickText(comments, "发表");
		// An empty comment is refused by a toast shown before click returns.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		type(comments, R.id.editComment, "第二条");
		clickText(comments, "发表");
		waitFor(() -> rows.getChildCount() == 2);
		// Row 0 holds the comment just posted, so new comments are expected to be listed first.
		assertEquals("第二条", ((TextView) rows.getChildAt(0).findViewById(R.id.comment)).getText().toString());
	}
}
