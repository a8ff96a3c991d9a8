/*
 * Base activity that registers each created instance via Util.addActivity after the framework's
 * onCreate.
 */
package com.dorrinia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorrinia.util.Util;

public class CommonActivity extends Activity {
	@Override
	protected  void onCreate(Bundle icicle){
		super.onCreate(icicle);
		Util.addActivity(this);
	}
}
