/*
 * Writes the response body to a file, reads the image bounds, and picks a sample size that keeps
 * the decoded image near 256x256 pixels. It then decodes the image and registers it with the
 * loader's disk cache before notifying the listener. Each response gets its own bitmapN.jpg,
 * deleted once it is decoded, so downloads that finish together do not share a file.
 */
package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brilavan.core.common.utils.HandlerUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class FileCacheCallback implements Callback {
	final PictureLoader loader;
	final PictureLoader.PictureBitmapListener listener;
	final String url;
	final Context context;

	FileCacheCallback(PictureLoader loader, PictureLoader.PictureBitmapListener listener, String url, Context context) {
		this.loader = loader;
		this.listener = listener;
		this.url = url;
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
	public void onResponse(Call call, Response response) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();

		File file = File.createTempFile("bitmap", ".jpg", context.getExternalFilesDir(null));

		try (ResponseBody body = response.body()) {
			PictureLoader.copyStreamToFile(body.byteStream(), file);
		} catch (IOException e) {
			// A connection that drops while the body is copied is reported like any network error.
			file.delete();
			onFailure(call, e);
			return;
		}
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		// The rounded size is halved: a 1000x800 image gives 4, then 2, so it decodes to about
		// 500x400. Images under 65536 pixels give 1/2 = 0, which the decoder treats as 1.
		opts.inSampleSize = PictureLoader.computeSampleSize(opts, -1, 256 * 256) / 2;
		Log.i("SHLog", "opts.inSampleSize1 = " + opts.inSampleSize);
		opts.inJustDecodeBounds = false;

		try {
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			if (bmp != null) {
				// Saving puts the URL in pathCache, so later requests for it skip the network.
				loader.saveToDiskCache(context, url, bmp);
				// Unlike onFailure, which posts through the handler, these listener calls run
				// directly on the thread that called onResponse.
				listener.onLoadSuccess(url, bmp);
			} else {
				listener.onLoadFail(url, "Bitmap is null");
			}
		} catch (OutOfMemoryError e) {
			listener.onLoadFail(url, "Get bitmap exception2:=" + e.getMessage());
		}
		file.delete();
	}
}
