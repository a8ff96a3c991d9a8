/*
 * Tests the start screen's Weibo button and the sign-in screen. The button must open sign-in until
 * both a token and a secret that is not blank are saved, and must open SelectActivity after that.
 * Signing in through the local server must save the issued token, secret and user id, and a denied
 * sign-in must save nothing. The first test also checks that destroying the start screen reaches
 * Activity's own onDestroy.
 */
package com.dorrinia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorrinia.model.DataEngine;
import com.weibo.net.Weibo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import server.StandInServer;

public class StartAndSignInTest extends AppTestSupport {
	@Test
	public void weiboButtonOpensSignInUntilTokenAndSecretAreSaved() throws Exception {
		// The controller is kept so the test can later drive pause, stop and destroy itself.
		ActivityController<DorriNiaActivity> controller = Robolectric.buildActivity(DorriNiaActivity.class).setup();
		DorriNiaActivity start = controller.get();
		start.findViewById(R.id.btn_weibo).performClick();
		assertStarted(start, WeiboAuthActivity.class);

		DataEngine.currentData.access_token = "token";
		// A secret of spaces counts as missing, so sign-in opens again.
		DataEngine.currentData.access_secret = "  ";
		start.findViewById(R.id.btn_weibo).performClick();
		assertStarted(start, WeiboAuthActivity.class);

		DataEngine.currentData.access_secret = "secret";
		start.findViewById(R.id.btn_weibo).performClick();
		assertStarted(start, SelectActivity.class);

		// leaving the start screen: Android throws unless onDestroy reaches Activity's, which sets mCalled
		controller.pause().stop();
		// mCalled is cleared just before destroy, so finding it true afterwards shows the super
		// call happened during this destroy.
		Field called = Activity.class.getDeclaredField("mCalled");
		called.setAccessible(true);
		called.setBoolean(start, false);
		controller.destroy();
		assertTrue(called.getBoolean(start));
	}

	@Test
	public void signInSavesTheIssuedTokenAndOpensSelect() throws Exception {
		// signIn follows the server's 302 and hands its Location, with values in the fragment, to
		// the screen's redirect handling.
		WeiboAuthActivity auth = signIn();

		String token = DataEngine.currentData.access_token;
		// The saved token must be one the server issued, mapped to its single account.
		assertEquals(StandInServer.UID, server.tokens.get(token));
		assertEquals(token, Weibo.getInstance().getAccessToken().getToken());
		assertTrue(DataEngine.currentData.access_secret.length() > 0);
		assertEquals(StandInServer.UID, DataEngine.currentData.weiboUserId);
		assertStarted(auth, SelectActivity.class);
		assertTrue(auth.isFinishing());
	}

	@Test
	public void deniedSignInClosesAndSavesNothing() {
		WeiboAuthActivity auth = Robolectric.buildActivity(WeiboAuthActivity.class).setup().get();
		// An error redirect carries no access_token, so the screen only closes.
		redirect(auth, WeiboAuthActivity.REDIRECT_URL + "?error=access_denied&error_code=21330");

		assertTrue(auth.isFinishing());
		assertNull(DataEngine.currentData.access_token);
		// The empty token set before each test must still be in place.
		assertEquals("", Weibo.getInstance().getAccessToken().getToken());
		assertNull(shadowOf(auth).getNextStartedActivity());
	}
}
