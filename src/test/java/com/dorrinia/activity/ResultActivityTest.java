/*
 * Tests the result screen built by openResult, with a fixed photo and challenger 6 from the girls'
 * list. They cover the shown card and share text, sharing to the local server, the automatic share
 * ten seconds after opening, leaving a phone number, logout and exit. Shares run on worker
 * threads, so the tests poll with await, then sleep briefly so that requests sent late still
 * arrive before counting.
 */
package com.dorrinia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrinia.model.Challenger;
import com.dorrinia.model.DataEngine;
import com.dorrinia.util.Util;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import server.StandInServer;

public class ResultActivityTest extends AppTestSupport {
	/**
	 * Built in the server's "follower>followed" form: the signed-in UID following
	 * ResultActivity.WEIBO_USER_ID.
	 */
	private static final String FOLLOW = StandInServer.UID + ">" + ResultActivity.WEIBO_USER_ID;

	/**
	 * Throws ClassCastException if the drawable is not a BitmapDrawable.
	 */
	private static Bitmap bitmapOf(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * Only the latest toast is seen, and a missing toast gives null, which compares false.
	 */
	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsPhotoChallengerAndShareTextThatCanBeEdited() {
		ResultActivity result = openResult();
		Challenger girl = DataEngine.getChallengers().get(6);

		ImageView head = result.findViewById(R.id.a3_head);
		Drawable placeholder = result.getResources().getDrawable(R.drawable.a3_head);
		// The head bitmap must be as wide as the placeholder drawable, not the 40-pixel width of
		// the photo openResult set.
		assertEquals(placeholder.getIntrinsicWidth(), bitmapOf(head.getDrawable()).getWidth());
		Bitmap card = BitmapFactory.decodeResource(result.getResources(), girl.imageResourceId);
		// sameAs compares pixels, so the background must be the challenger's image exactly.
		assertTrue(card.sameAs(bitmapOf(result.findViewById(R.id.relativeLayout1).getBackground())));

		EditText text = result.findViewById(R.id.etEdit);
		assertTrue(text.getText().toString().contains("肌肤年龄是" + girl.age + "岁！\n" + girl.context + "！~"));
		assertTrue(text.getText().toString().contains("“" + girl.type + "”"));
		text.setText("改过的正文");
		// Edits reach DataEngine.content at once, so content holds the text a share sends.
		assertEquals("改过的正文", DataEngine.content);

		TextView follow = result.findViewById(R.id.a3_add_textview);
		// The left compound drawable is the follow toggle's icon; one click turns it to
		// a3_btn_add_1 and a second brings back the first.
		Bitmap on = bitmapOf(follow.getCompoundDrawables()[0]);
		follow.performClick();
		Bitmap off = bitmapOf(follow.getCompoundDrawables()[0]);
		assertTrue(off.sameAs(BitmapFactory.decodeResource(result.getResources(), R.drawable.a3_btn_add_1)));
		follow.performClick();
		assertTrue(on.sameAs(bitmapOf(follow.getCompoundDrawables()[0])));
	}

	@Test
	public void shareSendsTextAndCardPictureAndFollowsOnce() throws Exception {
		// Signing in first gives Weibo a token the server knows; without it every /2/ request gets
		// 401.
		signIn();
		ResultActivity result = openResult();
		result.findViewById(R.id.a3_btn_weibo).performClick();
		// Both conditions are awaited, because the follow is its own request and may land after
		// the success toast.
		await(() -> toasted(result.getString(R.string.send_sucess)) && server.follows.contains(FOLLOW));

		assertEquals(Collections.singletonList(DataEngine.content), server.statuses);
		Bitmap sent = BitmapFactory.decodeStream(Files.newInputStream(server.pictures.get(0)));
		// The uploaded picture must be exactly as wide as the card layout.
		assertEquals(result.findViewById(R.id.relativeLayout1).getWidth(), sent.getWidth());

		// already following: the second share does not follow again
		result.findViewById(R.id.a3_btn_weibo).performClick();
		// The friendship check now finds the pair, so create.json must not be called a second
		// time.
		await(() -> server.statuses.size() == 2 && server.handled.contains("/2/friendships/exists.json 200"));
		// 300 ms lets a late follow request reach the server before the create count is taken.
		Thread.sleep(300);
		assertEquals(1, Collections.frequency(server.handled, "/2/friendships/create.json 200"));
	}

	@Test
	public void shareWithFollowOffDoesNotFollow() throws Exception {
		signIn();
		ResultActivity result = openResult();
		result.findViewById(R.id.a3_add_textview).performClick();
		result.findViewById(R.id.a3_btn_weibo).performClick();
		// The friendship check is still made with follow off; only the follow itself is left out.
		await(() -> server.statuses.size() == 1 && server.handled.contains("/2/friendships/exists.json 200"));
		Thread.sleep(300);
		assertTrue(server.follows.isEmpty());
	}

	@Test
	public void tooLongTextBadTokenOrNoNetworkSendsNothingAndSaysSo() throws Exception {
		ResultActivity result = openResult();
		EditText text = result.findViewById(R.id.etEdit);
		// Each of the 141 characters is outside ASCII, so under ActivityUtil.length each counts
		// one, one over 140.
		text.setText(String.join("", Collections.nCopies(141, "字")));
		result.findViewById(R.id.a3_btn_weibo).performClick();
		assertEquals("字数太多，请将控制字数在140范围内", ShadowToast.getTextOfLatestToast());

		text.setText("短");
		result.findViewById(R.id.a3_btn_weibo).performClick();
		// This test never signs in, so the empty token from setup stands and no progress dialog is
		// left open.
		assertEquals(result.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the rejected friendship check ends the wait, so the follow is still tried
		Weibo.getInstance().setAccessToken(new AccessToken("not-issued"));
		result.findViewById(R.id.a3_btn_weibo).performClick();
		await(() -> toasted("微博分享失败") && server.handled.contains("/2/friendships/create.json 401"));
		assertTrue(server.statuses.isEmpty());

		// no network: the progress dialog closes and the failure is shown
		server.stop();
		// Clearing the toasts keeps the earlier identical failure toast from ending the wait.
		ShadowToast.reset();
		result.findViewById(R.id.a3_btn_weibo).performClick();
		await(() -> toasted("微博分享失败") && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharesByItselfTenSecondsAfterOpeningUnlessSentOrLeft() throws Exception {
		signIn();
		openResult();
		// idleFor moves the main looper's clock: nothing is sent at nine seconds, and the next
		// second crosses ten.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(server.statuses.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> server.statuses.size() == 1 && server.pictures.size() == 1);

		// sent by hand, still on its way when the ten seconds are up: not sent again (holding the
		// stand-in's list of handled requests holds its answers back)
		ResultActivity sent = openResult();
		// Collections.synchronizedList locks on the list itself, so while this block holds it, the
		// server's handler blocks at handled.add and holds back its answers. The status is already
		// recorded by then, since statuses.add comes first.
		synchronized (server.handled) {
			sent.findViewById(R.id.a3_btn_weibo).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		await(() -> server.statuses.size() == 2);
		// After the pause, a count still at two shows the ten-second share was skipped.
		Thread.sleep(300);
		assertEquals(2, server.statuses.size());

		// left within the ten seconds: nothing is taken or sent
		Robolectric.buildActivity(ResultActivity.class).setup().pause().stop().destroy();
		// Clearing the path means any share prepared after the destroy would show up as a non-null
		// path.
		Util.weiboPicPath = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(Util.weiboPicPath);
	}

	@Test
	public void phoneNumberIsLeftWithTheUserIdOrRefused() throws Exception {
		signIn();
		ResultActivity result = openResult();
		EditText phone = result.findViewById(R.id.a3_phone_input);
		phone.setText("13800138000");
		result.findViewById(R.id.a3_btn_phone).performClick();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The number is filed under the signed-in UID.
		assertEquals("13800138000", server.phones.get(StandInServer.UID));

		phone.setText("");
		result.findViewById(R.id.a3_btn_phone).performClick();
		// No await is used, so the phone request is expected to finish before performClick
		// returns.
		assertEquals("发送服务器请求错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutClearsTheSessionAndOpensSignIn() throws Exception {
		signIn();
		ResultActivity result = openResult();
		result.findViewById(R.id.a3_btn_logout).performClick();
		assertNull(DataEngine.currentData.access_token);
		assertNull(DataEngine.currentData.photo);
		assertStarted(result, WeiboAuthActivity.class);

		// the share that was due ten seconds after opening is not made for the signed-out user
		Util.weiboPicPath = null;
		// The ten-second share would set the picture path; it staying null shows it was dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(Util.weiboPicPath);
	}

	@Test
	public void exitFinishesEveryScreenAndOnesOpenedAfter() {
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		ResultActivity result = openResult();
		// select and result exist before the exit; SelectActivity screens built after it must
		// finish at once, while the start screen must still open.
		Util.exitApp();
		assertTrue(select.isFinishing());
		assertTrue(result.isFinishing());
		assertTrue(Robolectric.buildActivity(SelectActivity.class).setup().get().isFinishing());
		assertFalse(Robolectric.buildActivity(DorriNiaActivity.class).setup().get().isFinishing());
	}
}
