/*
 * Decodes the response body straight from its stream into a Bitmap, applying the requested sample
 * size and a 16-bit pixel format on the smallest heap tier. Success and failure are both posted
 * through HandlerUtil's handler, so the listener runs there.
 */
package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilavan.core.common.utils.HandlerUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class StreamDecodeCallback implements Callback {
	final PictureLoader loader;
	final PictureLoader.PictureBitmapListener listener;
	final String url;
	final int sampleSize;
	final Context context;

	StreamDecodeCallback(PictureLoader loader, PictureLoader.PictureBitmapListener listener, String url, int sampleSize, Context context) {
		this.loader = loader;
		this.listener = listener;
		this.url = url;
		this.sampleSize = sampleSize;
		this.context = context;
	}

	@Override
	public void onFailure(Call call, final IOException e) {
		HandlerUtil.getHandler().post(new Runnable() {
			public void run() {
				listener.onLoadFail(url, "Get bitmap exception2:=" + e.getMessage());
			}
		});
	}

	@Override
	public void onResponse(Call call, Response response) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sampleSize of 0 or below keeps the decoder default of 1, which means full size.
		if (sampleSize > 0) {
			opts.inSampleSize = sampleSize;

		}
		if (loader.getSizeTier() == loader.TINY_SIZE) {
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		try (ResponseBody body = response.body()) {
			postResult(listener, url, BitmapFactory.decodeStream(body.byteStream(), null, opts));
		}
	}

	/** Posts the decoded bitmap, or "Bitmap is null" when nothing decoded; CachedLoadTask shares it. */
	static void postResult(final PictureLoader.PictureBitmapListener listener, final String url, final Bitmap bitmap) {
		HandlerUtil.getHandler().post(new Runnable() {
			public void run() {
				// decodeStream returns null when the data cannot be decoded as an image.
				if (bitmap != null) {
					listener.onLoadSuccess(url, bitmap);
				} else {
					listener.onLoadFail(url, "Bitmap is null");
				}
			}
		});
	}
}
