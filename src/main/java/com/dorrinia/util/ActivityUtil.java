package com.dorrinia.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class ActivityUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * The length Weibo holds to its limit: a character outside ASCII counts one, two ASCII
	 * characters count one, rounded up.
	 */
	public static int length(String text) {
		int ascii = 0;
		int other = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < 128)
				ascii++;
			else
				other++;
		}
		return other + (ascii + 1) / 2;
	}

	/**
	 * Weibo's answers arrive on a worker thread, so the toast is shown on the UI thread.
	 */
	public static void showToast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The dialog is returned not yet shown.
	 */
	public static ProgressDialog createProgressDialog(Activity activity, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}
}
