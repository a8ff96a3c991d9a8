/*
 * Tests SelectActivity on a fresh instance each time. The photo goes in through Robolectric's
 * content resolver shadow and picker result, the age and the begin button through the begin
 * helper. The tests check the fields written into DataEngine.currentData, the toasts shown and
 * which activity, if any, was started.
 */
package com.dorrinia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dorrinia.model.Constants;
import com.dorrinia.model.DataEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SelectActivityTest extends AppTestSupport {
	private SelectActivity select;

	@Before
	public void openSelect() {
		select = Robolectric.buildActivity(SelectActivity.class).setup().get();
	}

	/**
	 * Sets only the age and clicks begin; any photo or radio choice must be set before calling it.
	 */
	private void begin(String age) {
		((EditText) select.findViewById(R.id.age_input)).setText(age);
		select.findViewById(R.id.btn_begin).performClick();
	}

	@Test
	public void pickedPhotoAndChoicesOpenTheNearestChallenger() {
		select.findViewById(R.id.btn_upload).performClick();
		// This started intent is the one handed back to receiveResult, so its request code matches
		// the picker's.
		Intent picker = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver returns these PNG bytes when openInputStream asks for this
		// Uri.
		shadowOf(select.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(select).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

		assertEquals(64, DataEngine.currentData.photo.getWidth());
		ImageView head = select.findViewById(R.id.a2_head);
		// assertSame shows the image view holds the very bitmap stored in currentData.
		assertSame(DataEngine.currentData.photo, ((BitmapDrawable) head.getDrawable()).getBitmap());

		((RadioButton) select.findViewById(R.id.radio_type2)).setChecked(true);
		begin("18");
		// Neither radio_boy nor radio_both is checked, so sex comes from the last branch.
		assertEquals(Constants.Sex.gril, DataEngine.currentData.sex);
		assertEquals(18, DataEngine.currentData.age);
		assertEquals(Constants.FaceType.t2, DataEngine.currentData.faceType);
		// two girls are 18, at 3 and 4: the first wins
		assertEquals(3, DataEngine.currentData.result);
		assertStarted(select, ResultActivity.class);
	}

	@Test
	public void noPhotoOrNoAgeShowsAToastAndStays() {
		begin("20");
		assertEquals("请先上传照片", ShadowToast.getTextOfLatestToast());

		DataEngine.currentData.photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		begin("");
		assertEquals("请输入年龄", ShadowToast.getTextOfLatestToast());
		// The failed parse returns before the assignment, so age keeps its earlier value, -1 here.
		assertEquals(-1, DataEngine.currentData.age);
		// Neither failure may start an activity.
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void aBoyGetsTheBoysListAndAnyOtherChoiceTheGirls() {
		DataEngine.currentData.photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		((RadioButton) select.findViewById(R.id.radio_boy)).setChecked(true);
		begin("30");
		// The same age gives index 0 for a boy and 21 for both, so the result indexes a different
		// list for each.
		assertEquals(0, DataEngine.currentData.result);

		((RadioButton) select.findViewById(R.id.radio_both)).setChecked(true);
		begin("30");
		assertEquals(Constants.Sex.both, DataEngine.currentData.sex);
		assertEquals(21, DataEngine.currentData.result);
	}
}
