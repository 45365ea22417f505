package com.brilavan.core.common.img;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

/** A listener that keeps what arrives; await() idles the main looper until it comes or 10 s pass. */
class LoadResult implements PictureLoader.PictureBitmapListener {
	volatile Bitmap bitmap;
	volatile String failure;

	@Override
	public void onLoadSuccess(String url, Bitmap bmp) {
		bitmap = bmp;
	}

	@Override
	public void onLoadFail(String url, String message) {
		failure = message;
	}

	boolean arrived() {
		return bitmap != null || failure != null;
	}

	LoadResult await() throws InterruptedException {
		for (int i = 0; i < 1000 && !arrived(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return this;
	}
}
