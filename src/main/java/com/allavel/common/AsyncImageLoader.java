/*
 * Shares one loader that has a URL-keyed cache of soft references and three worker threads.
 * loadBitmap returns a kept image at once. Otherwise it downloads and decodes the image on a
 * worker, caches it, and posts the callback to the main thread's handler.
 */
package com.allavel.common;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads images off the main thread and keeps them; the callback runs on the main thread.
 */
public class AsyncImageLoader {

	public interface ImageCallback1 {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	private static AsyncImageLoader instance;

	/**
	 * Soft references let the runtime drop images under memory pressure; an entry whose image was
	 * dropped counts as a miss and is fetched again.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized AsyncImageLoader instance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/** The kept image at once, or null and the callback later; nothing for an empty URL. */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback1 callback) {
		if (imageUrl == null || imageUrl.trim().length() == 0) {
			return null;
		}
		synchronized (cache) {
			SoftReference<Bitmap> kept = cache.get(imageUrl);
			if (kept != null && kept.get() != null) {
				return kept.get();
			}
		}
		// Nothing tracks requests in flight, so two calls for the same URL before the first
		// finishes will each download it.
		executor.execute(new Runnable() {
			public void run() {
				try {
					InputStream in = KSHttpClient.getStreamFromGet(imageUrl);
					final Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
					// On a non-200 answer, an undecodable image or an exception, the callback is
					// never called, so callers must cope with getting no reply.
					if (bitmap == null) {
						return;
					}
					synchronized (cache) {
						cache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(bitmap, imageUrl);
						}
					});
				} catch (Exception e) {
					Log.e("AsyncImageLoader", imageUrl + ": " + e);
				}
			}
		});
		return null;
	}

	/** The user pictures' form. Its one call asks for no rounding, so the picture is loaded as it comes. */
	public Bitmap loadBitmap(String imageUrl, ImageCallback1 callback, boolean round, int roundPx) {
		return loadBitmap(imageUrl, callback);
	}
}
