package com.brilavan.core.common.img;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loads each picture of -Durls=URL1,URL2,... by URL, then downloads it, then loads it again (from
 * the disk cache when the download was saved), and prints a line for each result:
 * mvn -B -q test -Dtest=PictureLoaderExample -Durls=URL1,URL2
 */
@RunWith(RobolectricTestRunner.class)
public class PictureLoaderExample {

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		PictureLoader loader = PictureLoader.getInstance();
		for (String url : System.getProperty("urls", "").split(",")) {
			if (url.isEmpty()) {
				continue;
			}
			LoadResult got = new LoadResult();
			loader.getPictureBitmap(context, url, got);
			print("getPictureBitmap", url, got.await());
			LoadResult down = new LoadResult();
			loader.downPictureBitmap(context, url, down);
			print("downPictureBitmap", url, down.await());
			LoadResult again = new LoadResult();
			loader.getPictureBitmap(context, url, again);
			print("getPictureBitmap", url, again.await());
		}
	}

	private static void print(String call, String url, LoadResult result) {
		String outcome = result.bitmap != null
				? result.bitmap.getWidth() + "x" + result.bitmap.getHeight() + " " + result.bitmap.getConfig()
				: result.failure != null ? "failed: " + result.failure : "no result within 10 s";
		System.out.println(call + " " + url + " -> " + outcome);
	}
}
