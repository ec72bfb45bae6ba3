/* Stand-in for MIT's image cache library (not served by any registry): only the members the app calls. */
package edu.mit.mobile.android.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/** A memory cache of drawables by key, and a loader that fetches and scales an image. */
public class ImageCache {
	private static ImageCache instance;
	private final Context context;
	private long maxSize = 4 * 1024 * 1024;
	private long size = 0;
	private final LinkedHashMap<String, Drawable> memory = new LinkedHashMap<String, Drawable>(16, 0.75f, true);

	private ImageCache(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null)
			instance = new ImageCache(context);
		return instance;
	}

	/** The cache keeps drawables in memory only, so nothing is ever compressed. */
	public void setCompressFormat(Bitmap.CompressFormat format) {
	}

	/**
	 * Caps the memory held here, counted in bitmap bytes; in the real library this caps the disk
	 * cache.
	 */
	public synchronized void setCacheMaxSize(long maxBytes) {
		maxSize = maxBytes;
		trim();
	}

	public synchronized Drawable getDrawable(String key) {
		return key == null ? null : memory.get(key);
	}

	public synchronized void putDrawable(String key, Drawable drawable) {
		if (key == null || drawable == null)
			return;
		Drawable old = memory.put(key, drawable);
		if (old != null)
			size -= sizeOf(old);
		size += sizeOf(drawable);
		trim();
	}

	/** Loads the image at uri (http, https, content or file) scaled to fit width x height. */
	public Drawable getImage(Uri uri, int width, int height) throws ClientProtocolException, IOException, ImageCacheException {
		// Fetches and decodes on every call, never reading or filling the cache; the real getImage
		// serves from its cache and stores what it downloads.
		String scheme = uri.getScheme();
		InputStream in;
		HttpURLConnection conn = null;
		if ("http".equals(scheme) || "https".equals(scheme)) {
			conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != 200)
				throw new ClientProtocolException("HTTP " + conn.getResponseCode() + " for " + uri);
			in = conn.getInputStream();
		} else {
			in = context.getContentResolver().openInputStream(uri);
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
			if (conn != null)
				conn.disconnect();
		}
		if (bitmap == null)
			throw new ImageCacheException("not an image: " + uri);
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		if (scale < 1f)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private static long sizeOf(Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap().getByteCount();
		return 1;
	}

	private void trim() {
		while (size > maxSize && !memory.isEmpty()) {
			Map.Entry<String, Drawable> eldest = memory.entrySet().iterator().next();
			size -= sizeOf(eldest.getValue());
			memory.remove(eldest.getKey());
		}
	}
}
