/*
 * Drives the account screens end to end under Robolectric against the test server held in the base
 * class's server field. It covers registration with phone and SMS code, password reset,
 * WXEntryActivity sign-up, logout, version check, feedback and APK download. Each test builds real
 * activities, types into and clicks their views, and follows the intents they start. It then
 * checks toasts, finished activities, the locally stored user and the server's records.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.mirarel.app.util.UserInfo;
import cn.mirarel.app.wxapi.WXEntryActivity;
import cn.mirarel.backend.FsbServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	private LoginActivity login;

	/**
	 * Opens the login screen, taps its register control and starts the activity from the intent
	 * that tap launched. The login activity is kept so a test can check later that it finished.
	 */
	private RegistryActivity registryFromLogin() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.registry);
		return open(RegistryActivity.class, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerPicksTypesAndOpensMainScreen() throws Exception {
		RegistryActivity registry = registryFromLogin();
		type(registry, R.id.username, "dave");
		type(registry, R.id.phone, "13900000001");
		type(registry, R.id.password, "pw1");
		clickText(registry, "下一步");
		RegistryPostActivity post = open(RegistryPostActivity.class, waitForStart(registry));
		assertEquals("已发送验证码到13900000001", text(post, R.id.comment));
		type(post, R.id.smscode, server.smsCode("13900000001"));
		clickText(post, "完成注册");
		TopicTypeMultiActivity types = open(TopicTypeMultiActivity.class, waitForStart(post));
		String userid = UserInfo.load(context).getUserId();
		clickText(types, "考古");
		click(types, R.id.publish);
		open(MainUIActivity.class, waitForStart(types));
		assertTrue(login.isFinishing() && registry.isFinishing() && post.isFinishing() && types.isFinishing());
		// Afterwards the server holds 14 topic types for the new user and none of them is "100".
		// This pins down what the type screen sends after 考古 is tapped.
		assertEquals(14, server.users.get(Integer.valueOf(userid)).types.size());
		assertFalse(server.users.get(Integer.valueOf(userid)).types.contains("100"));
		// Logging in with hash(phone, password) succeeds, which shows the password was stored in
		// that form.
		assertEquals("ok", post("user_login", new String[] { "phone", "password" },
				new String[] { "13900000001", hash("13900000001", "pw1") }).getString("result"));
	}

	@Test
	public void registryRefusesWhatTheCodeChecks() throws Exception {
		RegistryActivity registry = registryFromLogin();
		type(registry, R.id.username, "erin");
		type(registry, R.id.phone, "12345678901");
		type(registry, R.id.password, "pw1");
		clickText(registry, "下一步");
		// The first number is refused with a toast and the screen stays usable, so the corrected
		// number goes through the same activity.
		waitForToast("手机号码不正确");
		type(registry, R.id.phone, "13900000002");
		clickText(registry, "下一步");
		RegistryPostActivity post = open(RegistryPostActivity.class, waitForStart(registry));
		// Picks whichever of 000000 or 111111 differs from the code the server sent, so the typed
		// code is always wrong.
		type(post, R.id.smscode, "000000".equals(server.smsCode("13900000002")) ? "111111" : "000000");
		clickText(post, "完成注册");
		waitForToast("验证码不正确");
		// A wrong code must leave no user saved locally.
		assertNoUserStored();
	}

	@Test
	public void resetForgottenPasswordStoresNewKey() throws Exception {
		JSONObject old = register("frank", "13900000003", "old");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		clickText(login, "忘记密码");
		ForgotActivity forgot = open(ForgotActivity.class, shadowOf(login).getNextStartedActivity());
		type(forgot, R.id.phone, "13900000003");
		click(forgot, R.id.sendSmscode);
		// The code request completes asynchronously, so the test waits for the server to record a
		// code before typing it.
		waitFor(() -> server.smsCode("13900000003") != null);
		type(forgot, R.id.smscode, server.smsCode("13900000003"));
		clickText(forgot, "下一步");
		PasswordResetActivity reset = open(PasswordResetActivity.class, waitForStart(forgot));
		type(reset, R.id.password, "new1");
		// The mismatch is checked without waiting for anything. The second attempt, with matching
		// entries, proceeds.
		type(reset, R.id.password2, "new2");
		clickText(reset, "完成");
		assertEquals("密码不匹配", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.password2, "new1");
		clickText(reset, "完成");
		open(MainUIActivity.class, waitForStart(reset));
		assertTrue(login.isFinishing() && forgot.isFinishing() && reset.isFinishing());
		UserInfo ui = UserInfo.load(context);
		// A reset keeps the user id but stores a new user key, and the new password then works for
		// login.
		assertEquals(old.getString("userid"), ui.getUserId());
		assertFalse(old.getString("userkey").equals(ui.getUserKey()));
		assertEquals("ok", post("user_login", new String[] { "phone", "password" },
				new String[] { "13900000003", hash("13900000003", "new1") }).getString("result"));
	}

	@Test
	public void weixinSignUpFillsTheNameWithTheNickname() throws Exception {
		server.wechatNickname = "古董迷";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		clickText(login, "微信");
		// The click starts an activity from the application context, so the intent is read from
		// the application's shadow rather than from the login activity's.
		Intent fromWeixin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		WXEntryActivity entry = open(WXEntryActivity.class, fromWeixin);
		RegistryActivity registry = open(RegistryActivity.class, waitForStart(entry));
		assertEquals("古董迷", text(registry, R.id.username));
	}

	@Test
	public void logoutRemovesUserAndOpensLogin() throws Exception {
		signIn("gina", "13900000004");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		click(setup, R.id.exit_login);
		open(LoginActivity.class, shadowOf(setup).getNextStartedActivity());
		assertNoUserStored();
	}

	@Test
	public void versionCheckSaysUpToDateOrNewer() throws Exception {
		signIn("hank", "13900000005");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		click(setup, R.id.version);
		waitForToast("当前版本已是最新版本");
		server.version = "V1.06";
		click(setup, R.id.version);
		waitForToast("有新版本可用，请到应用市场更新");
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		JSONObject ui = signIn("iris", "13900000006");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		clickText(feedback, "提交");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.content, "好用");
		clickText(feedback, "提交");
		waitForToast("感谢您宝贵的建议，我们会尽快处理。");
		// The server records feedback as the user id, a colon and a space, then the text.
		assertEquals(ui.getString("userid") + ": 好用", server.feedback.get(0));
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(again, R.id.content, "再来");
		// A changed key on the server makes the next submit fail. Stopping the server then
		// exercises the network-failure path. Both failures must close the progress dialog.
		server.users.get(ui.getInt("userid")).key = "changed";
		clickText(again, "提交");
		waitForToast("提交出错");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.stop();
		// Clears the earlier toast so the next wait cannot match the previous 提交出错.
		ShadowToast.reset();
		clickText(again, "提交");
		waitForToast("提交出错");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void apkDownloadHandsFileToInstaller() throws Exception {
		Intent intent = new Intent(context, LoadApkActivity.class).putExtra("apkUri", host + "/" + FsbServer.RELEASE);
		LoadApkActivity load = Robolectric.buildActivity(LoadApkActivity.class, intent).setup().get();
		Intent install = waitForStart(load);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data must point to a file whose bytes equal the server's release
		// file.
		byte[] saved = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertArrayEquals(server.files.get(FsbServer.RELEASE), saved);
	}
}
