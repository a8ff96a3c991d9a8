/*
 * Entry screen that initializes Util, then sends a Weibo button press either to Weibo login or to
 * SelectActivity, depending on whether DataEngine.currentData holds a usable access token and
 * secret.
 */
package com.dorrinia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dorrinia.model.DataEngine;
import com.dorrinia.util.Util;

public class DorriNiaActivity extends Activity {
	private ImageButton weiboButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so Util setup happens ahead of layout inflation.
		Util.init();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dorrinia);
		weiboButton = findViewById(R.id.btn_weibo);
		weiboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = DataEngine.currentData.access_token;
				String token_secret = DataEngine.currentData.access_secret;
				// A null or whitespace-only value in either field forces login.
				if (token == null || token.trim().equals("") || //whether has token_secret 
					token_secret == null || token_secret.trim().equals("")) {
					WeiboAuthActivity.loginWeibo(DorriNiaActivity.this);
				} else {
					Util.go(DorriNiaActivity.this, SelectActivity.class);
				}
			}
		});
	}
	
	@Override
	protected  void onDestroy(){
		super.onDestroy();
	}
}
