/*
 * Lets the user pick a photo, type an age and choose a sex and face type, then opens
 * ResultActivity with the index of the challenger whose age is nearest. The upload button starts a
 * content picker, and onActivityResult decodes the chosen image into the shared static
 * DataEngine.currentData and shows it. begin reads that same shared object, so a photo must arrive
 * before begin goes on. begin then writes age, sex, face type and result into currentData for the
 * next screen to read.
 */
package com.dorrinia.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dorrinia.model.Challenger;
import com.dorrinia.model.Constants;
import com.dorrinia.model.DataEngine;
import com.dorrinia.util.ActivityUtil;
import com.dorrinia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SelectActivity extends CommonActivity {
	/**
	 * Request code that lets onActivityResult tell the picker's answer from any other result.
	 */
	private static final int PICK_PHOTO = 1;
	private ImageView headView;
	private EditText ageEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select);
		headView = findViewById(R.id.a2_head);
		ageEdit = findViewById(R.id.age_input);

		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		findViewById(R.id.btn_begin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				begin();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or no data leaves the stored photo as it was.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null)
			return;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// If the bytes are not an image, decodeStream gives null, so begin keeps refusing with
			// the photo toast.
			DataEngine.currentData.photo = BitmapFactory.decodeStream(in);
			in.close();
			headView.setImageBitmap(DataEngine.currentData.photo);
		} catch (IOException e) {
			ActivityUtil.showToast(this, "照片读取失败");
		}
	}

	private void begin() {
		// The photo is checked first, so with neither photo nor age only the photo toast shows.
		if (DataEngine.currentData.photo == null) {
			ActivityUtil.showToast(this, "请先上传照片");
			return;
		}
		int age;
		try {
			// trim lets surrounding spaces through; empty or non-numeric text throws and returns
			// before currentData.age is touched; negative numbers are accepted.
			age = Integer.parseInt(ageEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			ActivityUtil.showToast(this, "请输入年龄");
			return;
		}
		DataEngine.currentData.age = age;
		// radio_boy wins over radio_both, and anything else, including no choice, falls to gril.
		DataEngine.currentData.sex = checked(R.id.radio_boy) ? Constants.Sex.boy
				: checked(R.id.radio_both) ? Constants.Sex.both : Constants.Sex.gril;
		DataEngine.currentData.faceType = checked(R.id.radio_type2) ? Constants.FaceType.t2
				: checked(R.id.radio_type3) ? Constants.FaceType.t3 : Constants.FaceType.t1;

		// the first challenger whose age is nearest wins
		List<Challenger> list = DataEngine.getChallengers();
		// Starting at 0 with a strict less-than keeps the earliest index on ties: for age 20 and
		// ages 17, 22, 18, index 1 (distance 2) replaces 0 (distance 3), and index 2 (also 2) does
		// not. An empty list leaves 0.
		int result = 0;
		for (int i = 1; i < list.size(); i++) {
			if (Math.abs(list.get(i).age - age) < Math.abs(list.get(result).age - age))
				result = i;
		}
		DataEngine.currentData.result = result;
		Util.go(this, ResultActivity.class);
	}

	/**
	 * Assumes the id names a RadioButton in the select layout; another view type would throw
	 * ClassCastException.
	 */
	private boolean checked(int id) {
		return ((RadioButton) findViewById(id)).isChecked();
	}
}
