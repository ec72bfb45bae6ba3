/*
 * Loads two banner images from a map into an ImageCache keyed by md5(url), downloading only the
 * ones not already cached. Once loaded, it puts them into whichever ImageViews were given. The
 * work runs off the UI thread, and exec chooses serial or parallel execution depending on the
 * platform level.
 */
package com.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.HashMap;

/**
 * Descarga los dos banners de una llamada (url_img_1 y url_img_2) a la ImageCache, con la clave
 * md5(url) que lee ShowAds; si se le dan ImageViews, les pone las imágenes.
 */
public class MyDWAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private final HashMap<String, String> map;
	private final ImageCache mCache;
	private final ImageView img1;
	private final ImageView img2;
	private Drawable dimg1;
	private Drawable dimg2;

	public MyDWAsyncTask(HashMap<String, String> map, ImageCache cache, Context context, ImageView img1, ImageView img2) {
		this.map = map;
		this.mCache = cache;
		this.img1 = img1;
		this.img2 = img2;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		dimg1 = load(map.get("url_img_1"));
		dimg2 = load(map.get("url_img_2"));
		// True only when both images loaded. onPostExecute ignores this result and shows whichever
		// images did load.
		return dimg1 != null && dimg2 != null;
	}

	private Drawable load(String url) {
		// A null or blank URL yields null without touching the cache.
		if (url == null || url.trim().equals(""))
			return null;
		String key = MyActivity.md5(url);
		Drawable d = mCache.getDrawable(key);
		if (d == null) {
			try {
				// Requests the image at 200 by 200. If this throws, putDrawable is skipped and d
				// stays null.
				d = mCache.getImage(Uri.parse(url), 200, 200);
				mCache.putDrawable(key, d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (img1 != null && dimg1 != null)
			img1.setImageDrawable(dimg1);
		if (img2 != null && dimg2 != null)
			img2.setImageDrawable(dimg2);
	}

	public void exec() {
		// From API 13 on, a plain execute runs tasks one at a time, so the thread-pool executor is
		// used to let downloads run in parallel.
		if (Build.VERSION.SDK_INT <= 12)
			this.execute();
		else
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
