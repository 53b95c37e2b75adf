/*
 * DrawRoundMap paints a filled rounded rectangle of one color onto a new ARGB_8888 bitmap whose
 * corners stay transparent. getBitmap decodes an image read through this class's
 * getResourceAsStream. The two static paths are the ones getBitmap is meant to receive.
 */
package com.altara.ads.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps for the countdown bar: a drawn rounded background and the dot images on the class path.
 */
public class BitMapUtil {
	/**
	 * The leading "/" makes getResourceAsStream resolve the path from the class-path root, not
	 * from this class's package.
	 */
	public static String unCheckedImgPath = "/com/altara/ads/internal/res/dot_unchecked.png";
	public static String checkedImgPath = "/com/altara/ads/internal/res/dot_checked.png";

	public static Bitmap DrawRoundMap(int width, int height, int color, float radius) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		new Canvas(bitmap).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return bitmap;
	}

	/** null when the image is not on the class path */
	public Bitmap getBitmap(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			// decodeStream returns null when the bytes are not a decodable image, so a null result
			// can mean either missing or unreadable.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				// A failed close is ignored, and the bitmap already decoded is still returned.
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
