/*
 * Covers treasure contests: the two list pages under the main screen's treasure tab, creating a
 * contest within the user's points, joining one, the detail screen's votes, comments and likes,
 * and each user's list by state. It also covers contests that end when the backend clock is moved
 * ahead. Test data is made through backend calls. Photo choice is simulated by writing JPEG files
 * and adding their paths to the static Constants.photoModelList, which is cleared before each
 * test. Fragments are found by type once visible, and their rows are read and clicked with the
 * base class's rows and clickRow.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mirarel.app.plugin.photo.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TreasureTest extends AppTestBase {

	/**
	 * photoModelList is static and shared, so paths added in one test would otherwise carry into
	 * the next.
	 */
	@Before
	public void noPhotosChosen() {
		Constants.photoModelList.clear();
	}

	/**
	 * Polls until a visible fragment of the given type exists among the activity's fragments or
	 * their direct children, then returns its view. Only one level of child managers is searched,
	 * and if several match, the last visible one wins. A one-element array carries the result out
	 * of the lambda, which can only capture effectively final locals.
	 */
	private View page(FragmentActivity activity, Class<? extends Fragment> cls) throws Exception {
		View[] found = new View[1];
		waitFor(() -> {
			List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
			for (Fragment parent : activity.getSupportFragmentManager().getFragments()) {
				all.addAll(parent.getChildFragmentManager().getFragments());
			}
			for (Fragment f : all) {
				if (cls.isInstance(f) && f.isVisible()) found[0] = f.getView();
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void choosePhoto() throws Exception {
		// Names the files t0.jpg, t1.jpg and so on after the current list size, so each photo in a
		// test gets a new file.
		File file = new File(context.getCacheDir(), "t" + Constants.photoModelList.size() + ".jpg");
		Files.write(file.toPath(), jpeg());
		Constants.photoModelList.add(file.getAbsolutePath());
	}

	private String treasure(JSONObject owner, String content) throws Exception {
		// Each treasure starts with score 20 and one uploaded picture. Its id is the first search
		// hit for its content, so contents must differ within a test.
		call(owner, "treasure_post", "score", "20", "content", content, "attach_url", upload(owner));
		return call(owner, "treasure_search", "key", content).getJSONArray("data").getJSONObject(0).getString("data_sid");
	}

	@Test
	public void treasureTabListsRunningAndWaitingAndOpensThem() throws Exception {
		JSONObject me = signIn("ada", "13300000001");
		JSONObject bob = register("bob", "13300000002", "pw");
		treasure(bob, "汉砖");
		String running = treasure(bob, "玉蝉");
		// Accepting 玉蝉 makes it a running contest while 汉砖 keeps waiting, one row for each page.
		call(me, "treasure_accept", "treasureid", running, "content", "我的玉更好", "attach_url", upload(me));
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		click(main, R.id.btnTreasure);
		View run = page(main, TreasureRunFightFragment.class), wait = page(main, TreasureWaitFightFragment.class);
		waitFor(() -> rows(run).GetItemCount() == 1 && rows(wait).GetItemCount() == 1);
		assertEquals("汉砖", rows(wait).getAdapters().get(0).getString("content"));
		RecyclerView.ViewHolder holder = ((RecyclerView) run.findViewById(android.R.id.list)).findViewHolderForAdapterPosition(0);
		ImageView second = (ImageView) holder.itemView.findViewById(R.id.treasureImage2);
		waitFor(() -> second.getDrawable() != null);
		// Removing attachs2 from the bound row and rebinding the same holder must clear the second
		// image, so a reused holder does not keep an old picture.
		rows(run).getAdapters().get(0).remove("attachs2");
		rows(run).onBindViewHolder(holder, 0);
		assertNull(second.getDrawable());
		clickRow(run, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TreasureDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(running, detail.getStringExtra("data_sid"));
		// Returns a cancelled result for the detail screen, as if the user left it without voting.
		shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, null);
		clickRow(wait, 0);
		assertEquals(TreasureJoinUIActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The add button on the running page opens the create screen.
		run.findViewById(R.id.vs_add).performClick();
		assertEquals(TreasureCreateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createTreasureWithinPointsThenShowsWaiting() throws Exception {
		JSONObject me = signIn("ben", "13300000003");
		ActivityController<MainUIActivity> home = Robolectric.buildActivity(MainUIActivity.class).setup();
		click(home.get(), R.id.btnTreasure);
		page(home.get(), TreasureWaitFightFragment.class);
		TreasureCreateActivity create = Robolectric.buildActivity(TreasureCreateActivity.class).setup().get();
		// The create screen shows the user's remaining points, and a fresh account is expected to
		// have 100.
		waitFor(() -> "100分".equals(text(create, R.id.score)));
		EditText bonus = (EditText) create.findViewById(R.id.bonus_integral);
		// Masking with TYPE_MASK_CLASS drops variation flags, so only the numeric input class is
		// compared.
		assertEquals(InputType.TYPE_CLASS_NUMBER, bonus.getInputType() & InputType.TYPE_MASK_CLASS);
		type(create, R.id.bonus_integral, "200");
		type(create, R.id.provocation, "谁敢来");
		choosePhoto();
		clickText(create, "发起斗宝");
		assertEquals("奖金积分不能大于剩余积分", ShadowToast.getTextOfLatestToast());
		// 99999999999 exceeds the int maximum of 2147483647 and must still give the same toast
		// instead of throwing.
		type(create, R.id.bonus_integral, "99999999999");
		clickText(create, "发起斗宝");
		assertEquals("奖金积分不能大于剩余积分", ShadowToast.getTextOfLatestToast());
		// The backend itself refuses a score of 101 when 100 points remain.
		assertEquals("积分不足", answer(me, "treasure_post", "score", "101", "content", "x").getString("result"));
		type(create, R.id.bonus_integral, "50");
		clickText(create, "发起斗宝");
		// A successful post returns to the main screen with toViewId naming the treasure list
		// layout and tabId 1, the waiting page.
		Intent main = waitForStart(create);
		assertEquals(R.layout.fragment_treasure_list, main.getIntExtra("toViewId", 0));
		assertEquals(1, main.getIntExtra("tabId", -1));
		// Delivering that intent to the running main screen through newIntent must switch its
		// pager to page 1.
		home.newIntent(main);
		assertEquals(1, ((ViewPager) home.get().findViewById(R.id.treasure_pager)).getCurrentItem());
		View wait = page(home.get(), TreasureWaitFightFragment.class);
		waitFor(() -> rows(wait).GetItemCount() == 1);
		JSONObject row = rows(wait).getAdapters().get(0);
		assertEquals("谁敢来", row.getString("content"));
		assertEquals("50", row.getString("score"));
		assertEquals(1, row.getJSONArray("attachs1").length());
	}

	@Test
	public void joinMakesTheTreasureRunAndOpensTheRunningPage() throws Exception {
		JSONObject me = signIn("cid", "13300000004");
		JSONObject bob = register("bob", "13300000005", "pw");
		String id = treasure(bob, "宋钱");
		call(bob, "comment_post", "ownertype", "2", "ownerid", id, "comment", "来战");
		TreasureJoinUIActivity ui = start(TreasureJoinUIActivity.class, "data_sid", id);
		ListView comments = (ListView) ui.findViewById(R.id.treasure_comments_list);
		// One posted comment gives an adapter count of 3 here, as in the detail test, so two
		// entries are not comments.
		waitFor(() -> "bob".equals(text(ui, R.id.user_name)) && comments.getAdapter().getCount() == 3);
		assertEquals("宋钱", text(ui, R.id.content));
		assertEquals(context.getString(R.string.load_full), text(ui, R.id.tv_footer_load));
		click(ui, R.id.treasure_join);
		TreasureJoinActivity join = Robolectric.buildActivity(TreasureJoinActivity.class,
				shadowOf(ui).getNextStartedActivity()).setup().get();
		// The join screen shows the score of 20 that the treasure helper posts.
		assertEquals("20分", text(join, R.id.score));
		clickText(join, "应战");
		// Accepting without a message to the opponent is refused by a toast shown before click
		// returns.
		assertEquals("请输入写给对手的话", ShadowToast.getTextOfLatestToast());
		type(join, R.id.provocation, "看我的");
		choosePhoto();
		clickText(join, "应战");
		Intent main = waitForStart(join);
		// Joining returns to the main screen with tabId 0, the running page.
		assertEquals(0, main.getIntExtra("tabId", -1));
		JSONObject row = call(me, "treasure_view", "treasureid", id);
		assertEquals(me.getInt("userid"), row.getInt("userid2"));
		assertEquals("看我的", row.getString("content2"));
		// With only one treasure, state 0 holding it and state 1 being empty shows that joining
		// moved it from waiting to running.
		assertEquals(1, call(me, "treasure_list", "state", "0", "sid", "-1", "updown", "0").getJSONArray("data").length());
		assertEquals(0, call(me, "treasure_list", "state", "1", "sid", "-1", "updown", "0").getJSONArray("data").length());
	}

	@Test
	public void detailVotesOnceCommentsAndLikes() throws Exception {
		JSONObject me = signIn("dee", "13300000006");
		JSONObject bob = register("bob", "13300000007", "pw");
		JSONObject carl = register("carl", "13300000008", "pw");
		String id = treasure(bob, "铜炉");
		call(carl, "treasure_accept", "treasureid", id, "content", "香炉", "attach_url", upload(carl));
		TreasureDetailActivity detail = start(TreasureDetailActivity.class, "data_sid", id);
		waitFor(() -> "carl".equals(text(detail, R.id.user_name2)));
		assertEquals("0", text(detail, R.id.yeses1));
		// Voting for side 1 raises yeses1 to 1. The later vote for side 2 is refused and yeses2
		// stays at 0.
		click(detail, R.id.yeses1_linearlayout);
		waitFor(() -> "1".equals(text(detail, R.id.yeses1)));
		click(detail, R.id.yeses2_linearlayout);
		waitForToast("您已经投过票了");
		assertEquals("0", text(detail, R.id.yeses2));
		// returnClick with a null view ends the screen with result code RATE_STATE and a
		// rate_state of POSITIVE after the side 1 vote.
		detail.returnClick(null);
		assertEquals(TreasureDetailActivity.RATE_STATE, shadowOf(detail).getResultCode());
		assertEquals(TreasureDetailActivity.POSITIVE, shadowOf(detail).getResultIntent().getIntExtra("rate_state", 0));

		type(detail, R.id.comment, "好炉");
		click(detail, R.id.comment_post);
		ListView comments = (ListView) detail.findViewById(R.id.treasure_comments_list);
		waitFor(() -> comments.getAdapter().getCount() == 3);
		assertEquals(context.getString(R.string.load_full), text(detail, R.id.tv_footer_load));
		// getView with a null convert view inflates a fresh row for position 1, the new comment,
		// and its like click is expected to update that same row's praise_num.
		View row = comments.getAdapter().getView(1, null, comments);
		assertEquals("好炉", ((TextView) row.findViewById(R.id.comment_content)).getText().toString());
		row.findViewById(R.id.praise_area).performClick();
		waitFor(() -> "1 赞".equals(((TextView) row.findViewById(R.id.praise_num)).getText().toString()));
		detail.findViewById(R.id.treauser_img2).performClick();
		assertEquals(PagerImageActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.user_img1).performClick();
		assertEquals(bob.getString("userid"), shadowOf(detail).getNextStartedActivity().getStringExtra("data_sid"));
		// Changing the user's key on the backend makes the app's next signed request fail. The
		// toast appears and the typed comment stays in the field.
		server.users.get(me.getInt("userid")).key = "changed";
		type(detail, R.id.comment, "再评");
		click(detail, R.id.comment_post);
		waitForToast("签名不正确");
		assertEquals("再评", text(detail, R.id.comment));
	}

	@Test
	public void myTreasuresListByStateAndFightsEndWhenTheirTimeRunsOut() throws Exception {
		JSONObject me = signIn("eva", "13300000009");
		JSONObject bob = register("bob", "13300000010", "pw");
		String mine = treasure(me, "我的壶");
		String joined = treasure(bob, "他的碗");
		call(me, "treasure_accept", "treasureid", joined, "content", "我的碗");
		treasure(bob, "别人的");
		// Three treasures: mine is waiting, joined is running with me as challenger, and bob's
		// third is not mine. The list opens on running contests and shows only joined.
		MyTreasureActivity my = Robolectric.buildActivity(MyTreasureActivity.class).setup().get();
		View frame = my.findViewById(R.id.treasure_main_frame);
		waitFor(() -> rows(frame).GetItemCount() == 1);
		assertEquals(joined, rows(frame).getAdapters().get(0).getString("data_sid"));
		click(my, R.id.wait_fight);
		waitFor(() -> rows(frame).GetItemCount() == 1 && mine.equals(rows(frame).getAdapters().get(0).getString("data_sid")));

		// 13 * 3600 * 1000 = 46,800,000 ms ahead: the never-joined mine is expected among ended
		// contests, and its row still opens the join screen.
		server.clockOffset = 13 * 3600 * 1000L;
		click(my, R.id.end_fight);
		waitFor(() -> rows(frame).GetItemCount() == 1 && mine.equals(rows(frame).getAdapters().get(0).getString("data_sid")));
		clickRow(frame, 0);
		assertEquals(TreasureJoinUIActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		// 169 * 3600 * 1000 = 608,400,000 ms ahead, joined has ended too, giving two ended rows,
		// and row 0 now opens the detail screen.
		server.clockOffset = 169 * 3600 * 1000L;
		click(my, R.id.end_fight);
		waitFor(() -> rows(frame).GetItemCount() == 2);
		clickRow(frame, 0);
		assertEquals(TreasureDetailActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());

		// For another user's list, given by ownerid and username, both of bob's contests are
		// expected among ended ones and the add button is gone.
		Intent theirs = new Intent(context, MyTreasureActivity.class).putExtra("ownerid", bob.getString("userid")).putExtra("username", "bob");
		MyTreasureActivity bobs = Robolectric.buildActivity(MyTreasureActivity.class, theirs).setup().get();
		View bobFrame = bobs.findViewById(R.id.treasure_main_frame);
		click(bobs, R.id.end_fight);
		waitFor(() -> rows(bobFrame).GetItemCount() == 2);
		assertEquals(View.GONE, bobFrame.findViewById(R.id.vs_add).getVisibility());
	}
}
