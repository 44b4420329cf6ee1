/*
 * Drives the login flow under Robolectric against the backend set up by the base class. The
 * launcher activity is started with and without a stored user. The login screen is filled in
 * through the base class's type and click helpers. Success is judged by the next started intent
 * and by reading UserInfo back from the shared context. Refusal is judged by the toast, by no
 * activity being started and by no user being stored.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherOpensLoginWithoutStoredUser() {
		// setup() runs create, start and resume, so MainUIActivity has already decided where to go
		// when its shadow is queried.
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void launcherShowsMainScreenForStoredUser() throws Exception {
		signIn("alice", "13800000001");
		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// With a stored user, the main screen is expected to open with the topic tab button
		// selected.
		assertTrue(main.findViewById(R.id.btnTopic).isSelected());
	}

	@Test
	public void loginWithRightPasswordStoresUserAndOpensMainScreen() throws Exception {
		JSONObject account = register("bob", "13800000002", "pw123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, "13800000002");
		type(login, R.id.password, "pw123");
		click(login, R.id.login);
		// The test waits for the start instead of reading the shadow right after the click,
		// because the login answer arrives after click returns.
		Intent next = waitForStart(login);
		assertEquals(MainUIActivity.class.getName(), next.getComponent().getClassName());
		UserInfo ui = UserInfo.load(context);
		// The stored id and key must equal the values the backend issued at registration, not
		// merely be present.
		assertEquals(account.getString("userid"), ui.getUserId());
		assertEquals(account.getString("userkey"), ui.getUserKey());
	}

	@Test
	public void wrongPasswordShowsMessageAndStoresNothing() throws Exception {
		register("carol", "13800000003", "pw123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, "13800000003");
		type(login, R.id.password, "wrong");
		click(login, R.id.login);
		waitForToast("手机号码或密码不正确");
		// A refused login must start nothing and, through assertNoUserStored, leave no user
		// behind.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNoUserStored();
	}

	@Test
	public void emptyPhoneIsRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.password, "pw123");
		click(login, R.id.login);
		// No wait is used here, so the empty-phone check must show its toast before click returns,
		// without any request.
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
	}
}
