/*
 * Loads images by URL and hands the decoded Bitmap to a PictureBitmapListener. It keeps a map from
 * URL to a PNG file written earlier, so repeat requests go through loadFromCache instead of the
 * network. Both download methods first check pathCache, then build an OkHttp request and enqueue
 * it with a callback object. StreamDecodeCallback decodes the body directly.
 * FileCacheCallback stores the body in a file, decodes it with a computed sample size and calls
 * saveToDiskCache, which is the only place pathCache gains entries.
 */
package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.common.task.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PictureLoader extends SingletonParent {
	
	/**
	 * Heap limit in megabytes; 0 marks it as not yet read, and getSizeTier fills it in once.
	 */
	private float maxMemory = 0;
	/**
	 * Package-visible so the callbacks can compare getSizeTier() against it to detect the smallest
	 * heap tier.
	 */
	int TINY_SIZE = 128;
	private int SMALL_SIZE = 256;
	private int MEDIUM_SIZE = 512;
	private int LARGE_SIZE = 1024;
	private int HUGE_SIZE = 2048;
	
	/**
	 * Maps a URL to the absolute path of its PNG in the disk cache. LruCache with the default size
	 * counts entries, so past 500 URLs the least recently used mapping is dropped, though its file
	 * stays on disk.
	 */
	LruCache<String, String> pathCache = new LruCache<>(500);

	/** One OkHttp client, with its connection pool and dispatcher, serves every request. */
	private static final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * Rounds the heap limit up to the next tier: a 192 MB limit is above 128 and at most 256, so
	 * it returns 256, and anything above 1024 returns 2048.
	 */
	final int getSizeTier() {
		if (maxMemory == 0) {
			maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
		}
		if (maxMemory <= TINY_SIZE) {
			return TINY_SIZE;
		} else if (maxMemory <= SMALL_SIZE) {
			return SMALL_SIZE;
		} else if (maxMemory <= MEDIUM_SIZE) {
			return MEDIUM_SIZE;
		} else if (maxMemory <= LARGE_SIZE) {
			return LARGE_SIZE;
		}
		return HUGE_SIZE;
	}

	/**
	 * Computes an initial sample size from the decoded bounds, limited by the
	 * minimum side length and the maximum number of pixels (-1 means no limit).
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// Smallest factor that brings the pixel count under maxNumOfPixels: 1000x800 with 65536
		// gives sqrt(800000/65536)=3.49, ceiling 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// Largest factor that keeps both sides at least minSideLength: 1000x800 with 100 gives
		// min(10, 8)=8. The value 128 is used when there is no side limit.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Saves an image to the disk cache using a simple file naming convention
	 */
	private static int fileCounter = 0; // store the number of Files written in the
								// disk-cache directory
	synchronized void saveToDiskCache(Context ctx, final String url, Bitmap bmp) {
		// Incremented before use, so the first save in a process sees 1 and file names start at
		// abc1. The counter is static, so every instance shares it. Saves on a loader run one at a
		// time, so each gets its own number and the first clears the directory before others write.
		fileCounter++;
		File directory = ctx.getDir("VigameBitmaps", Context.MODE_PRIVATE);

		// Clearing runs only on the first save and only when the directory already existed,
		// removing files from earlier runs whose paths are no longer in the in-memory pathCache.
		if (!directory.exists()) { // if there is no file directory.
			directory.mkdirs();
		} else if (fileCounter == 1) {
			// first write of this process: clear files left from earlier runs
			File[] array = directory.listFiles();
			if (null != array && array.length > 0) {
				for (File rm : array) {
					rm.delete();
				}
			}
		}

		File f = new File(directory.getAbsolutePath(), "abc" + fileCounter);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The URL is mapped to the path only after the file is written and closed, so an
			// IOException leaves no cache entry.
			// PNG is lossless, so the quality argument 90 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			// cache filepath
			pathCache.put(url, f.getAbsolutePath());

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadFromCache(final String url, final PictureBitmapListener callback) {

		// A miss reports failure at once on the caller's thread, while a hit hands the URL to
		// CachedLoadTask through TaskManager.
		if (pathCache == null || pathCache.get(url) == null) {
			callback.onLoadFail(url,"查无缓存");
			return;
		}
		TaskManager.getInstance().run(new CachedLoadTask(this, url, callback));
	}

	private boolean isCached(final String url) {
		return pathCache.get(url) != null;
	}

	public interface PictureBitmapListener {
		public void onLoadSuccess(String url, Bitmap bmp);

		public void onLoadFail(String url, String message);
	}

	static void copyStreamToFile(InputStream inputStream, File outputFile) throws IOException {
		// Copies in 1 KB chunks until read returns -1. Only the output stream is closed here; the
		// input stream is left to the caller.
		try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		}
	}

	/**
	 * Rounds calculateInSampleSize up to a power of two when it is at most 8 (5 becomes 8), and
	 * otherwise up to a multiple of 8 (10 becomes 16).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target, int maxPixels) {
		int initialSize = calculateInSampleSize(options, target, maxPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static PictureLoader getInstance() {
		return (PictureLoader) getInstance(PictureLoader.class);
	}

	/**
	 * Same cache check and request as getPictureBitmap, but the response goes to
	 * FileCacheCallback, which adds the decoded result to the disk cache.
	 */
	public void downPictureBitmap(final Context context, final String url, final PictureBitmapListener callback) {

		// 缓存图片
		if (isCached(url)) {
			loadFromCache(url, callback);
			return;
		}

		try {
			Request.Builder builder = new Request.Builder();
			builder.get();
			builder.url(url);
			Request request = builder.build();
			// Exceptions thrown while building or starting the request are reported here on the
			// calling thread; later failures arrive through the callback's onFailure.
			httpClient.newCall(request).enqueue(new FileCacheCallback(this, callback, url, context));
		} catch (Exception e) {
			e.printStackTrace();
			callback.onLoadFail(url, "Get bitmap exception2:=" + e.getMessage());
		}
	}

	public void getPictureBitmap(final Context context, final String url, int sampleSize, final PictureBitmapListener callback) {
		// 缓存图片
		if (isCached(url)) {
			loadFromCache(url, callback);
			return;
		}

		try {
			Request.Builder builder = new Request.Builder();
			builder.get();
			builder.url(url);
			Request request = builder.build();
			// The bitmap decoded by StreamDecodeCallback is never written to the disk cache, so
			// this path does not fill pathCache.
			httpClient.newCall(request).enqueue(new StreamDecodeCallback(this, callback, url, sampleSize, context));
		} catch (Exception e) {
			e.printStackTrace();
			callback.onLoadFail(url, "Get bitmap exception2:=" + e.getMessage());
		}
	}

	public void getPictureBitmap(final Context context, final String url, final PictureBitmapListener callback) {
		// Defaults to a sample size of 2, halving width and height.
		getPictureBitmap(context, url, 2, callback);

	}
}
