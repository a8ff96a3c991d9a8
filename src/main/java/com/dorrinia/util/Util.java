/*
 * Static helpers shared by the activities: cached asset fonts, navigation, the image saved for
 * weibo sharing, snapshots of a view, and an exit registry. addActivity registers activities;
 * exitApp finishes every registered one still alive and sets toExit so any activity registered
 * afterwards finishes at once, until init clears the list and flag and gives DataEngine a fresh
 * Data. Both setWeiboBitMap overloads fill weiboBitmap and weiboPicPath through savePic, which
 * writes the same PNG file each time.
 */
package com.dorrinia.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.dorrinia.model.DataEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Util {
	/**
	 * Keyed by font file name, so each asset font is loaded once and reused on later calls.
	 */
	private static Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();
	/**
	 * Soft references let the collector reclaim activities under memory pressure; exitApp skips
	 * entries that have been cleared.
	 */
	private static List<SoftReference<Activity>> activityList = new LinkedList<SoftReference<Activity>>();
	/**
	 * Set by exitApp and reset by init; while true, addActivity finishes each activity it
	 * registers.
	 */
	public static boolean toExit = false;

	public static void setFont(Activity activity, String font_name,
			boolean isBold, TextView... textViews) {
		/*
		 * 字体文件放在 ASSETS下 fonts 目录
		 */
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			/*
			 * API 8 及以下不加载字体文件，只设置粗体
			 */
			for (TextView textView : textViews) {
				TextPaint tp = textView.getPaint();
				tp.setFakeBoldText(isBold);
			}
			return;
		}
		// Only the first request for a name reads fonts/<name> from assets; later calls with the
		// same name reuse the cached Typeface.
		if (!typeFaces.containsKey(font_name)) {
			Typeface face = Typeface.createFromAsset(activity.getAssets(),
					"fonts/" + font_name);
			typeFaces.put(font_name, face);
		}
		Typeface face = typeFaces.get(font_name);
		for (TextView textView : textViews) {
			textView.setTypeface(face);
			TextPaint tp = textView.getPaint();
			// Fake bold is set on the paint after the typeface, so both take effect.
			tp.setFakeBoldText(isBold);
		}
	}

	public static void go(Activity activity,
			Class<?> toActivity) {
		Intent intent = new Intent(activity, toActivity);
		// If the target is already in the task, the activities above it are finished rather than
		// stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Errors are printed and false is returned, so callers can tell whether the file was written.
	 * PNG is lossless, so the quality value 90 has no effect.
	 */
	private static boolean savePic(Bitmap b, String strFileName) {
		try {
			FileOutputStream fos = new FileOutputStream(strFileName);
			if (null != fos) {
				try {
					b.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.flush();
				} finally {
					// Closing in finally releases the stream even when compress or flush throws;
					// an IOException from close itself also makes the method return false.
					fos.close();
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Bitmap weiboBitmap;
	public static String weiboPicPath;

	/**
	 * If the asset cannot be opened, both fields stay empty or null and nothing is written. Both
	 * overloads write to the same path, so each call overwrites the last image; if it can't be
	 * written, the path is left empty.
	 */
	public static void setWeiboBitMap(Activity context, String imageName) {
		weiboPicPath = "";
		weiboBitmap = null;
		try {
			InputStream in = context.getAssets().open("images/" + imageName);
			weiboBitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			weiboPicPath = "";
			weiboBitmap = null;
			return;
		}
		// Always the file weibo.png at the root of external storage, shared by both overloads.
		File file = Environment.getExternalStorageDirectory();
		weiboPicPath = file.getAbsolutePath() + "/weibo.png";
		if (!savePic(weiboBitmap, weiboPicPath))
			weiboPicPath = "";
	}

	/**
	 * Uses the given bitmap as is, with no asset read; like the other overload, it clears the path
	 * if saving fails.
	 */
	public static void setWeiboBitMap(Activity context, Bitmap image){
		weiboPicPath = "";
		weiboBitmap = image;
		File file = Environment.getExternalStorageDirectory();
		weiboPicPath = file.getAbsolutePath() + "/weibo.png";
		if (!savePic(weiboBitmap, weiboPicPath))
			weiboPicPath = "";
	}
	/**
	 * Temporarily enables the drawing cache with a transparent background, copies the cached
	 * image, and restores the view's earlier settings on both the success and null paths.
	 */
	public static Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

		// A cache built with a non-transparent background would keep that color, so it is
		// destroyed to force a rebuild with the transparent one.
		if (color != Color.TRANSPARENT) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			v.setWillNotCacheDrawing(willNotCache);
			v.setDrawingCacheBackgroundColor(color);
			return null;
		}

		// The cache bitmap is released by destroyDrawingCache just after, so the caller gets a
		// separate copy.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return bitmap;
	}

	/**
	 * The activity is registered before the flag check, so during an exit it is both listed and
	 * finished at once.
	 */
	public static void addActivity(Activity activity) {
		activityList.add(new SoftReference<Activity>(activity));
		if (toExit)
			activity.finish();
	}

	/**
	 * Resets the exit state and the session data together; call it before activities register.
	 */
	public static void init() {
		if (activityList == null)
			activityList = new LinkedList<SoftReference<Activity>>();
		activityList.clear();
		toExit = false;
		DataEngine.currentData = new DataEngine.Data();
	}

	public static void exitApp() {
		toExit = true;

		// Visits every entry, skipping cleared references, and ignores exceptions from finish so
		// one failure does not stop the rest.
		for (SoftReference<Activity> ref : activityList)
			if (ref != null) {
				Activity activity = ref.get();
				if (activity != null) {
					try {
						activity.finish();
					} catch (Exception e) {
					}
				}
			}
		activityList.clear();
	}
}
