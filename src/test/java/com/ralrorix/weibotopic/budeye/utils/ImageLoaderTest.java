/*
 * Drives AsyncImageLoader, AsyncImageLoaderNew and AsyncImageSaver against a local HTTP server. It
 * checks what reaches image views, callbacks, a progress bar, the card folders and a request
 * counter. Each test gets a fresh server and base URL, starts a load, then pumps the main looper
 * through waitFor until the worker's posted result has arrived.
 */
package com.ralrorix.weibotopic.budeye.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrorix.weibotopic.budeye.WeiboTopicApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A loopback HttpServer stands in for the image server: paths with "big" are 600x600 PNGs, paths
 * with "missing" answer 404, the others are 100x100 PNGs, sent chunked (with no length) where the
 * path has "chunked".
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private HttpServer server;
	/**
	 * JUnit makes a new instance for each test, so the count starts at zero; tests use it to show
	 * that a load never reached the server.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String base;
	private ProgressBar bar;

	@Before
	public void startServer() throws IOException {
		// Uses the horizontal style so the bar is determinate and its max and progress can be
		// asserted.
		bar = new ProgressBar(WeiboTopicApp.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				if (path.contains("missing")) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] png = png(path.contains("big") ? 600 : 100);
					// Length 0 makes the server use chunked encoding, so no Content-Length reaches
					// the client; otherwise the exact byte count is declared.
					exchange.sendResponseHeaders(200, path.contains("chunked") ? 0 : png.length);
					OutputStream os = exchange.getResponseBody();
					os.write(png);
					os.close();
				}
				exchange.close();
			}
		});
		server.start();
		// The nanoTime segment gives each test its own URLs, and so its own MD5 file names, so
		// neither the singleton loaders' memory caches nor files left by earlier tests can answer
		// them.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] png(int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank image of size by size; the byte-count checks rely on each size encoding to the
		// same bytes on every call.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** Runs what the workers posted to the main thread until done holds. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of 10 ms, about five seconds; each idle runs whatever the workers
		// have posted to the main looper.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	/** Both loaders' callback: keeps what onLoad was handed; call() tells whether it came. */
	private static class Loaded implements AsyncImageLoader.OnImageLoad, AsyncImageLoaderNew.OnImageLoad, Callable<Boolean> {
		boolean called;
		BitmapDrawable drawable;

		public void onLoad(BitmapDrawable bitmapDrawable) {
			called = true;
			drawable = bitmapDrawable;
		}

		public Boolean call() {
			return called;
		}
	}

	@Test
	public void loadIntoImageViewSavesToCardAndNextLoadMakesNoRequest() throws Exception {
		final String url = base + "/a.png";
		final ImageView first = new ImageView(WeiboTopicApp.getContext());
		AsyncImageLoader.getInstance().load(url, "avatar", first);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done only when the view shows the image and the avatar folder holds the file
				// named by the URL's MD5, so the first load has fully finished before the second
				// one starts.
				return first.getDrawable() != null && new ImageSDCard().getDrawable(MD5Util.getMD5(url), "avatar") != null;
			}
		});
		assertEquals(100, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		final ImageView second = new ImageView(WeiboTopicApp.getContext());
		AsyncImageLoader.getInstance().load(url, "avatar", second);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return second.getDrawable() != null;
			}
		});
		// One request in total means the second load was answered from memory or the card, not
		// from the server.
		assertEquals(1, requests.get());
	}

	@Test
	public void loadFailuresToastAndLeaveTheView() throws Exception {
		ImageView iv = new ImageView(WeiboTopicApp.getContext());
		// An empty URL produces no toast, unlike the failed download below.
		AsyncImageLoader.getInstance().load("", "image", iv);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());

		AsyncImageLoader.getInstance().load(base + "/missing.png", "image", iv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > 0;
			}
		});
		assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
		assertNull(iv.getDrawable());
		// Only the missing image reached the server; the empty URL made no request.
		assertEquals(1, requests.get());
	}

	@Test
	public void loadWithCallbackHandsOnTheDrawable() throws Exception {
		Loaded loaded = new Loaded();
		AsyncImageLoader.getInstance().load(base + "/b.png", "small", loaded);
		waitFor(loaded);
		assertEquals(100, loaded.drawable.getBitmap().getHeight());
	}

	@Test
	public void loadWithProgressBarCountsBytesAndWritesImagePath() throws Exception {
		String url = base + "/c.png";
		Loaded loaded = new Loaded();
		AsyncImageLoader.getInstance().load(url, "image", bar, loaded);
		waitFor(loaded);
		assertEquals(100, loaded.drawable.getBitmap().getWidth());
		byte[] png = png(100);
		// With a Content-Length, the bar's max is the whole PNG size and its progress ends equal
		// to it.
		assertEquals(png.length, bar.getMax());
		assertEquals(png.length, bar.getProgress());
		assertEquals(View.GONE, bar.getVisibility());
		// The card copy under IMAGE_PATH, named by the URL's MD5, holds exactly the bytes the
		// server sent.
		assertArrayEquals(png, Files.readAllBytes(new File(ImageSDCard.IMAGE_PATH, MD5Util.getMD5(url) + ".png").toPath()));
	}

	@Test
	public void progressBarLoadsTakeChunkedResponsesAndHideTheBar() throws Exception {
		Loaded loaded = new Loaded();
		// A chunked response carries no length, yet both loaders still decode it and hide the bar
		// afterwards.
		AsyncImageLoader.getInstance().load(base + "/chunked-f.png", "image", bar, loaded);
		waitFor(loaded);
		assertEquals(100, loaded.drawable.getBitmap().getWidth());
		assertEquals(View.GONE, bar.getVisibility());

		Loaded loadedNew = new Loaded();
		AsyncImageLoaderNew.getInstance().loadDrawable(base + "/chunked-g.png", "image", bar, loadedNew);
		waitFor(loadedNew);
		assertEquals(100, loadedNew.drawable.getBitmap().getWidth());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void loadDrawableCachesInMemoryAndCallsBackNullOnFailure() throws Exception {
		String url = base + "/d.png";
		AsyncImageLoaderNew loader = AsyncImageLoaderNew.getInstance();
		Loaded loaded = new Loaded();
		// The first call returns null and reports through the callback later; the second returns
		// the very same drawable at once from memory.
		assertNull(loader.loadDrawable(url, "avatar", bar, loaded));
		waitFor(loaded);
		assertEquals(100, loaded.drawable.getBitmap().getWidth());
		assertSame(loaded.drawable, loader.loadDrawable(url, "avatar", bar, new Loaded()));

		Loaded failed = new Loaded();
		// A 404 also returns null first, then calls back with a null drawable.
		assertNull(loader.loadDrawable(base + "/missing.png", "image", bar, failed));
		waitFor(failed);
		assertNull(failed.drawable);
	}

	@Test
	public void releaseBigImageRecyclesOnlyImagesOverOneMegabyte() throws Exception {
		AsyncImageLoaderNew loader = AsyncImageLoaderNew.getInstance();
		Loaded big = new Loaded();
		loader.loadDrawable(base + "/big.png", "image", bar, big);
		waitFor(big);
		Loaded small = new Loaded();
		loader.loadDrawable(base + "/e.png", "image", bar, small);
		waitFor(small);

		// At 4 bytes per pixel, 600x600 is 1,440,000 bytes, over a megabyte, so it gets recycled;
		// 100x100 is 40,000 bytes and stays cached.
		loader.releaseBigImage();
		assertTrue(big.drawable.getBitmap().isRecycled());
		assertSame(small.drawable, loader.loadDrawable(base + "/e.png", "image", bar, new Loaded()));
		Loaded again = new Loaded();
		// The recycled image has left memory, so loading it again returns null and calls back with
		// a fresh 600-wide bitmap.
		assertNull(loader.loadDrawable(base + "/big.png", "image", bar, again));
		waitFor(again);
		assertEquals(600, again.drawable.getBitmap().getWidth());
	}

	@Test
	public void saverWritesToCateFolderAndCardReadsItBack() throws Exception {
		// In the app the loaders make the card's folders before anything is saved.
		AsyncImageLoader.getInstance();
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		AsyncImageSaver.getInstance().saveBitmapDrawable(new BitmapDrawable(WeiboTopicApp.getContext().getResources(), bitmap), "saved", "small");
		final ImageSDCard sdCard = new ImageSDCard();
		// Polls the card until the file decodes, instead of reading it right after the call.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sdCard.getDrawable("saved", "small") != null;
			}
		});
		assertEquals(20, sdCard.getDrawable("saved", "small").getBitmap().getWidth());
		// Under "image" the same name points into IMAGE_PATH, a different folder, so nothing
		// decodes there; a name that was never saved also gives null.
		assertNull(sdCard.getDrawable("saved", "image"));
		assertNull(sdCard.getDrawable("never", "small"));
	}

}
