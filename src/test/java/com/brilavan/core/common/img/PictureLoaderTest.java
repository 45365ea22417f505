/*
 * Tests the picture loader against a local HTTP server that serves a 1000x800 PNG and counts every
 * request it receives. Each test starts a load, then waits through LoadResult, which idles the
 * main looper so that posted results reach the listener. The tests expect bitmaps decoded at half
 * size, failures reported with a fixed message prefix, downloads saved under the app's private
 * directory, and repeat requests answered without a second request to the server.
 */
package com.brilavan.core.common.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureLoaderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final PictureLoader loader = PictureLoader.getInstance();
	/**
	 * This counts requests to every context on the server, including the extra paths that later
	 * tests register.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String url;

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is left blank because only its dimensions are checked.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	@Before
	public void serveImage() throws Exception {
		final byte[] bytes = png(1000, 800);
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a pool, the square handler can block on its latch while other requests are still
		// served; the default executor would run all handlers on one thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The "/" context matches any path, so tests can swap "picture" for a more specific
		// context such as "/cut.png" or "/square.png".
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void assertSize(LoadResult result, int width, int height) {
		assertNull(result.failure);
		assertEquals(width, result.bitmap.getWidth());
		assertEquals(height, result.bitmap.getHeight());
	}

	@Test
	public void getPictureBitmapDecodesAtDefaultSampleSize() throws Exception {
		LoadResult result = new LoadResult();
		loader.getPictureBitmap(context, url, result);
		// 1000x800 halved on each side gives 500x400, so the default sample size is 2.
		assertSize(result.await(), 500, 400);
	}

	@Test
	public void getPictureBitmapReportsFailures() throws Exception {
		LoadResult refused = new LoadResult();
		// Stopping the server first makes the connection fail.
		server.stop(0);
		loader.getPictureBitmap(context, url, refused);
		assertTrue(refused.await().failure, refused.failure.startsWith("Get bitmap exception2:="));

		LoadResult badUrl = new LoadResult();
		// Without a scheme the URL cannot be parsed, and the assertion below runs without await.
		loader.getPictureBitmap(context, "127.0.0.1/picture.png", badUrl);
		assertNotNull("reported on the caller's thread", badUrl.failure);
	}

	@Test
	public void downPictureBitmapSavesToDiskCache() throws Exception {
		LoadResult result = new LoadResult();
		loader.downPictureBitmap(context, url, result);
		assertSize(result.await(), 500, 400);
		File saved = new File(loader.pathCache.get(url));
		assertEquals(context.getDir("VigameBitmaps", Context.MODE_PRIVATE), saved.getParentFile());
		// Bytes 1 to 3 of a PNG signature spell "PNG", which shows the saved file is a PNG.
		assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, "US-ASCII"));
	}

	@Test
	public void downPictureBitmapReportsADroppedConnection() throws Exception {
		server.createContext("/cut.png", exchange -> {
			// The response promises 1000 bytes but sends 10 and closes, so the client reads a
			// truncated body.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		LoadResult cut = new LoadResult();
		loader.downPictureBitmap(context, url.replace("picture", "cut"), cut);
		String failure = String.valueOf(cut.await().failure);
		assertTrue(failure, failure.startsWith("Get bitmap exception2:="));
	}

	@Test
	public void downloadsThatFinishTogetherKeepTheirOwnPictures() throws Exception {
		final byte[] square = png(600, 600);
		final CountDownLatch release = new CountDownLatch(1);
		server.createContext("/square.png", exchange -> {
			exchange.sendResponseHeaders(200, square.length);
			OutputStream out = exchange.getResponseBody();
			out.write(square, 0, square.length / 2);
			// Flushing sends the first half now, before the handler blocks until release.
			out.flush();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			out.write(square, square.length / 2, square.length - square.length / 2);
			out.close();
		});
		File downloads = context.getExternalFilesDir(null);
		// Emptying the directory lets the loop below treat its first file as the square's
		// download.
		for (File old : downloads.listFiles()) {
			old.delete();
		}
		LoadResult held = new LoadResult();
		loader.downPictureBitmap(context, url.replace("picture", "square"), held);
		// the square's first half is in its file before the other picture arrives
		for (int i = 0; i < 1000 && (downloads.listFiles().length == 0 || downloads.listFiles()[0].length() == 0); i++) {
			Thread.sleep(10);
		}
		LoadResult other = new LoadResult();
		loader.downPictureBitmap(context, url, other);
		// The other picture must arrive while the square's download is still held.
		assertSize(other.await(), 500, 400);
		release.countDown();
		// The 600x600 square at sample size 2 gives 300x300, so each listener receives its own
		// picture.
		assertSize(held.await(), 300, 300);
	}

	@Test
	public void repeatRequestsComeFromDiskCache() throws Exception {
		LoadResult first = new LoadResult();
		loader.downPictureBitmap(context, url, first);
		assertSize(first.await(), 500, 400);
		LoadResult got = new LoadResult();
		LoadResult down = new LoadResult();
		loader.getPictureBitmap(context, url, got);
		loader.downPictureBitmap(context, url, down);
		assertSize(got.await(), 500, 400);
		assertSize(down.await(), 500, 400);
		// Only the first download reached the server; both later calls were answered from the disk
		// cache.
		assertEquals(1, requests.get());
	}

	@Test
	public void computeSampleSizeRoundsAndLimits() {
		// Only the reported size is set, so no image is decoded here.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = 1000;
		opts.outHeight = 800;
		// -1 for both limits means no limit, which gives 1.
		assertEquals(1, PictureLoader.computeSampleSize(opts, -1, -1));
		// 800000 / 65536 pixels gives 3.49, rounded up to 4, then to the power of two 4
		assertEquals(4, PictureLoader.computeSampleSize(opts, -1, 65536));
		// sides of at least 160 allow 5, rounded to the power of two 8
		assertEquals(8, PictureLoader.computeSampleSize(opts, 160, -1));
		// sides of at least 80 allow 10, rounded to the multiple of eight 16
		assertEquals(16, PictureLoader.computeSampleSize(opts, 80, -1));
		// the pixel limit wins: sides of 400 allow 2, but 8000 pixels need 10, rounded to 16
		assertEquals(16, PictureLoader.computeSampleSize(opts, 400, 8000));
	}
}
