package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThreadPostUpload;
import cn.mirarel.app.util.UserInfo;
import cn.mirarel.backend.FsbServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	@Test
	public void homeTabShowsProfileAndItsTilesOpenTheirScreens() throws Exception {
		JSONObject me = signIn("alice", "13700000001");
		JSONObject bob = register("bob", "13700000002", "pw");
		// bob follows alice, so the focused count on her home tab must read 1.
		call(bob, "user_focus", "userid2", me.getString("userid"));
		call(me, "user_modify", "username", "alice", "usersign", "爱好古玩", "sex", "2", "location", "上海");
		ActivityController<MainUIActivity> controller = Robolectric.buildActivity(MainUIActivity.class).setup();
		MainUIActivity main = controller.get();
		click(main, R.id.btnHome);
		View home = main.findViewById(R.id.user_info);
		waitFor(() -> home.getVisibility() == View.VISIBLE && "alice".equals(text(home, R.id.user_name)));
		assertEquals("爱好古玩", text(home, R.id.user_sign));
		assertEquals("上海", text(home, R.id.location));
		// showScore and focused sit outside the user_info view, so they are read from the
		// activity's content root.
		assertEquals("100", text(main.findViewById(android.R.id.content), R.id.showScore));
		assertEquals("1", text(main.findViewById(android.R.id.content), R.id.focused));
		// Each tile id is paired with the activity its click must start. getNextStartedActivity
		// consumes one intent per click, so each check pairs with the click just before it.
		Object[][] tiles = { { R.id.setupLayout, SetupActivity.class }, { R.id.feedbackLayout, FeedbackActivity.class },
				{ R.id.myLabelLayout, MyTypeActivity.class }, { R.id.topicCollectLayout, MyCollectActivity.class },
				{ R.id.myTreasureLayout, MyTreasureActivity.class }, { R.id.myPhotoAlbumLayout, MyPhotoAlbumActivity.class },
				{ R.id.myBeFocus, MyBeFocusActivity.class }, { R.id.myFocus, MyFocusActivity.class },
				{ R.id.myJoinAnswer, MyJoinAnswerActivity.class }, { R.id.myTopic, MyTopicActivity.class },
				{ R.id.profile_img, ProfileActivity.class }, { R.id.scoreLayout, ScoreActivity.class } };
		for (Object[] tile : tiles) {
			click(main, (Integer) tile[0]);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
		}
		click(main, R.id.scoreLayout);
		// The score tile passes the score it shows on as a string extra.
		assertEquals("100", shadowOf(main).getNextStartedActivity().getStringExtra("score"));
		server.stop();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Sleeps while the main looper stays idle, up to 500 times 20 ms. It stops as soon as the
		// failing fetch has posted something back.
		for (int ii = 0; ii < 500 && shadowOf(Looper.getMainLooper()).isIdle(); ii++) Thread.sleep(20);
		controller.pause().stop().destroy();
		// The queued message runs only here, after the activity is destroyed, so the timeout toast
		// must still be shown.
		waitForToast("网络连接超时，请检查网络");
	}

	@Test
	public void editProfileUploadsAvatarAndOpensHomeTab() throws Exception {
		JSONObject me = signIn("carl", "13700000003");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor(() -> "carl".equals(text(profile, R.id.user_name))
				&& "北京市.北京市.海淀区".equals(text(profile, R.id.location)));
		assertEquals("男", text(profile, R.id.sex));
		click(profile, R.id.sex_linear);
		assertEquals("女", text(profile, R.id.sex));

		// Checks run before any upload and toast at once. toolongname has 11 characters against a
		// limit of 8. The sign below has 25 characters against a limit of 24.
		type(profile, R.id.user_name, "toolongname");
		clickText(profile, "保存");
		assertEquals("用户名长度不能大于8个字符", ShadowToast.getTextOfLatestToast());
		type(profile, R.id.user_name, "carl2");
		type(profile, R.id.user_sign, "一二三四五六七八九十一二三四五六七八九十一二三四五");
		clickText(profile, "保存");
		assertEquals("个人签名长度不得大于24个字符", ShadowToast.getTextOfLatestToast());
		type(profile, R.id.user_sign, "收藏瓷器");

		click(profile, R.id.update_pro_img);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(profile).getNextStartedActivity().getAction());
		// The picker result is handed straight to onActivityResult with request code 2001 and a
		// file URI in the cache directory. The wait below ends once the image view holds a decoded
		// bitmap.
		profile.onActivityResult(2001, Activity.RESULT_OK, new Intent().setData(picture("avatar.jpg")));
		waitFor(() -> ((android.widget.ImageView) profile.findViewById(R.id.profile_img)).getDrawable() instanceof BitmapDrawable);
		clickText(profile, "保存");
		Intent main = waitForStart(profile);
		assertEquals(MainUIActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(R.layout.activity_profile, main.getIntExtra("toViewId", 0));
		FsbServer.User u = server.users.get(me.getInt("userid"));
		assertEquals(Arrays.asList("carl2", "收藏瓷器", 2, "北京市.北京市.海淀区"), Arrays.asList(u.username, u.usersign, u.sex, u.location));
		assertTrue(u.userimage.endsWith(".jpg") && server.files.containsKey(u.userimage));
		MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, main).setup().get();
		waitFor(() -> "carl2".equals(text(home.findViewById(R.id.user_info), R.id.user_name)));

		// HttpThreadPostUpload is run directly. It uploads the 80 by 40 bitmap, sends user_modify
		// with the upload under userimage, and posts one message back. The stored file must decode
		// at the same size.
		Bitmap wide = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		Function<Handler, Thread> post = h -> new HttpThreadPostUpload(context, h, "/fsb?action=photo_upload",
				"/fsb?action=user_modify", new String[] { "username" }, new String[] { "carl3" }, Arrays.asList(wide), "userimage");
		List<AppMsgData> said = said(post);
		assertEquals(1, said.size());
		assertEquals(HttpThreadPostUpload.HTTP_TAG_OK, said.get(0).getTag());
		byte[] sent = server.files.get(u.userimage);
		Bitmap got = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(Arrays.asList(80, 40), Arrays.asList(got.getWidth(), got.getHeight()));
		// With UserInfo removed, the same thread must post a single message whose data is the
		// sign-in prompt.
		UserInfo.remove(context);
		said = said(post);
		assertEquals(1, said.size());
		assertEquals("请注册或登录", said.get(0).getData());
	}

	@Test
	public void interestsNeedThreeAndAreSaved() throws Exception {
		JSONObject me = signIn("dora", "13700000004");
		// The account starts with interests 100 and 110, so saving straight away must fail the
		// minimum of three.
		call(me, "user_topictype_modify", "typeid", "100", "typeid", "110");
		MyTypeActivity types = Robolectric.buildActivity(MyTypeActivity.class).setup().get();
		GridView grid = (GridView) types.findViewById(R.id.myGrid);
		// The wait lasts until the grid has laid out 15 tiles.
		waitFor(() -> grid.getChildCount() == 15);
		clickText(types, "保存");
		assertEquals("至少选择三项", ShadowToast.getTextOfLatestToast());
		// The three taps toggle tiles. Starting from 100 and 110, the saved set must become 110,
		// 120 and 510, so one of the taps clears a preselected item.
		clickText(types, "文玩");
		clickText(types, "考古");
		clickText(types, "科学");
		clickText(types, "保存");
		waitFor(() -> server.users.get(me.optInt("userid")).types.size() == 3);
		assertEquals(Arrays.asList("110", "120", "510"), server.users.get(me.getInt("userid")).types.stream().sorted().toList());
		// After a successful save the screen finishes on its own.
		waitFor(types::isFinishing);
	}

	@Test
	public void scoreShowsCountAndLog() throws Exception {
		JSONObject me = signIn("ella", "13700000005");
		call(me, "topic_post", "typeid", "100", "title", "青铜器", "content", "");
		Intent intent = new Intent(context, ScoreActivity.class).putExtra("score", "105");
		ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
		View root = score.findViewById(android.R.id.content);
		waitFor(() -> rows(root).GetItemCount() == 2 && text(score, R.id.score_count).equals("共有2条记录"));
		assertEquals("发表话题", rows(root).getAdapters().get(0).getString("content"));
	}

	@Test
	public void listsPageByLastRowUntilAShortPageAndRefreshFromTheTop() throws Exception {
		JSONObject me = signIn("fred", "13700000006");
		for (int ii = 0; ii < 12; ii++) {
			// The %05d pad gives twelve distinct phones, from 13700100000 to 13700100011. Each fan
			// then follows fred.
			JSONObject fan = register("fan" + ii, String.format("137001%05d", ii), "pw");
			call(fan, "user_focus", "userid2", me.getString("userid"));
		}
		MyBeFocusActivity fans = Robolectric.buildActivity(MyBeFocusActivity.class).setup().get();
		View root = fans.findViewById(android.R.id.content);
		// The first page must hold at least ten rows, starting with fan0.
		waitFor(() -> rows(root).GetItemCount() >= 10);
		assertEquals("fan0", rows(root).getAdapters().get(0).getString("username"));
		// onUpLoad fetches the page after the last row. The short second page brings the list to
		// 12 and turns the footer to load_full.
		fans.onUpLoad();
		waitFor(() -> rows(root).GetItemCount() == 12);
		assertEquals("fan11", rows(root).getAdapters().get(11).getString("username"));
		assertEquals(context.getString(R.string.load_full), footer(root));
		// onRefresh reloads from the top, so the list drops back to one page of ten rows.
		fans.onRefresh();
		waitFor(() -> rows(root).GetItemCount() == 10);
		clickRow(root, 1);
		Intent user = shadowOf(fans).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(rows(root).getAdapters().get(1).getString("data_sid"), user.getStringExtra("data_sid"));
	}

	@Test
	public void myListsOpenTopicReplyAndUser() throws Exception {
		JSONObject me = signIn("gus", "13700000007");
		JSONObject bob = register("bob", "13700000008", "pw");
		call(me, "topic_post", "typeid", "300", "title", "宋画", "content", "山水");
		String topicid = call(me, "topic_list").getJSONArray("data").getJSONObject(0).getString("data_iid");
		call(me, "reply_post", "topicid", topicid, "content", "好画");
		call(me, "user_focus", "userid2", bob.getString("userid"));
		// Each entry holds a list screen, the activity its row opens, the extra that carries the
		// id, and the expected id. A null id means the expected value is read from the row's own
		// data_sid.
		Object[][] lists = { { MyTopicActivity.class, TopicViewActivity.class, "topicid", topicid },
				{ MyJoinAnswerActivity.class, ReplyViewActivity.class, "replyid", null },
				{ MyFocusActivity.class, UserHomeActivity.class, "data_sid", bob.getString("userid") } };
		for (Object[] list : lists) {
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) list[0]).setup().get();
			View root = screen.findViewById(android.R.id.content);
			waitFor(() -> rows(root).GetItemCount() == 1);
			clickRow(root, 0);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(((Class<?>) list[1]).getName(), next.getComponent().getClassName());
			assertEquals(list[3] == null ? rows(root).getAdapters().get(0).getString("data_sid") : list[3],
					next.getStringExtra((String) list[2]));
		}
	}

	@Test
	public void favouritesListTopicsAndAnswers() throws Exception {
		JSONObject me = signIn("hugo", "13700000009");
		call(me, "topic_post", "typeid", "310", "title", "青花瓷", "content", "");
		String topicid = call(me, "topic_list").getJSONArray("data").getJSONObject(0).getString("data_iid");
		call(me, "reply_post", "topicid", topicid, "content", "明代");
		// The reply id comes from user_reply_list, since reply_post's answer is not used.
		String replyid = call(me, "user_reply_list").getJSONArray("data").getJSONObject(0).getString("data_sid");
		call(me, "user_favoriteadd", "topicid", topicid);
		call(me, "user_fav_reply_add", "replyid", replyid);
		MyCollectActivity collect = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		View pages = collect.findViewById(R.id.collect_pager);
		// The pager must hold two pages, topics then replies, and each must have its one row
		// before any tap.
		waitFor(() -> ((android.view.ViewGroup) pages).getChildCount() == 2
				&& rows(((android.view.ViewGroup) pages).getChildAt(0)).GetItemCount() == 1
				&& rows(((android.view.ViewGroup) pages).getChildAt(1)).GetItemCount() == 1);
		clickRow(((android.view.ViewGroup) pages).getChildAt(0), 0);
		assertEquals(topicid, shadowOf(collect).getNextStartedActivity().getStringExtra("topicid"));
		clickRow(((android.view.ViewGroup) pages).getChildAt(1), 0);
		assertEquals(replyid, shadowOf(collect).getNextStartedActivity().getStringExtra("replyid"));
		JSONObject bob = register("bob", "13700000012", "pw");
		call(bob, "topic_post", "typeid", "310", "title", "宋瓷", "content", "");
		call(bob, "user_favoriteadd", "topicid", call(bob, "user_topic", "sid", "-1", "updown", "0")
				.getJSONArray("data").getJSONObject(0).getString("data_iid"));
		// A second screen opened with ownerid set to bob must show his favourites. After recreate,
		// its topics page must list his 宋瓷 topic.
		ActivityController<MyCollectActivity> theirs = Robolectric.buildActivity(MyCollectActivity.class,
				new Intent(context, MyCollectActivity.class).putExtra("ownerid", bob.getString("userid"))).setup();
		theirs.recreate();
		View theirPages = theirs.get().findViewById(R.id.collect_pager);
		waitFor(() -> rows(((android.view.ViewGroup) theirPages).getChildAt(0)).GetItemCount() == 1
				&& "宋瓷".equals(rows(((android.view.ViewGroup) theirPages).getChildAt(0)).getAdapters().get(0).getString("title")));
	}

	@Test
	public void anotherUsersPageFollowsAndOpensTheirLists() throws Exception {
		JSONObject me = signIn("ivan", "13700000010");
		JSONObject bob = register("bob", "13700000011", "pw");
		// bob picks three interests, so his page's grid adapter must hold three items.
		call(bob, "user_topictype_modify", "typeid", "100", "typeid", "200", "typeid", "300");
		call(bob, "topic_post", "typeid", "100", "title", "古钱币", "content", "");
		Intent intent = new Intent(context, UserHomeActivity.class).putExtra("data_sid", bob.getString("userid"));
		UserHomeActivity page = Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
		waitFor(() -> "bob".equals(text(page, R.id.user_name)));
		assertEquals("1", text(page, R.id.topics));
		assertEquals(3, ((GridView) page.findViewById(R.id.user_grid_view)).getAdapter().getCount());
		click(page, R.id.focus_btn);
		waitFor(() -> "已关注".equals(text(page, R.id.focus_btn)));
		assertTrue(server.users.get(me.getInt("userid")).following.contains(bob.getInt("userid")));
		click(page, R.id.focus_btn);
		waitFor(() -> "关注".equals(text(page, R.id.focus_btn)));
		assertFalse(server.users.get(me.getInt("userid")).following.contains(bob.getInt("userid")));
		// myTopic on bob's page opens MyTopicActivity for bob. Its heading reads bob的话题, and its
		// list holds his one topic.
		click(page, R.id.myTopic);
		MyTopicActivity topics = open(MyTopicActivity.class, shadowOf(page).getNextStartedActivity());
		assertEquals("bob的话题", text(topics, R.id.my_topic));
		View root = topics.findViewById(android.R.id.content);
		waitFor(() -> rows(root).GetItemCount() == 1);
		assertEquals("古钱币", rows(root).getAdapters().get(0).getString("title"));
	}
}
