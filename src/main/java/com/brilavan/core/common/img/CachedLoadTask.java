/*
 * Decodes the PNG file that the loader's disk cache maps a URL to, and posts the result through
 * HandlerUtil's handler, as StreamDecodeCallback does.
 */
package com.brilavan.core.common.img;

import android.graphics.BitmapFactory;

class CachedLoadTask implements Runnable {
	final PictureLoader loader;
	final String url;
	final PictureLoader.PictureBitmapListener listener;

	CachedLoadTask(PictureLoader loader, String url, PictureLoader.PictureBitmapListener listener) {
		this.loader = loader;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		StreamDecodeCallback.postResult(listener, url, BitmapFactory.decodeFile(loader.pathCache.get(url)));
	}
}
