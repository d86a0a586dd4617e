/*
 * Checks that Robolectric starts WeiboTopicApp with APP and DM set, and that showToast called from
 * a worker thread shows its text on the main thread.
 */
package com.ralrorix.weibotopic.budeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboTopicAppTest {

	@Test
	public void startsFromManifestAndToastsFromWorkerThread() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), WeiboTopicApp.APP);
		assertSame(WeiboTopicApp.APP, WeiboTopicApp.getContext());
		assertNotNull(WeiboTopicApp.APP.DM);

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				WeiboTopicApp.showToast("加载图片失败");
			}
		});
		worker.start();
		// join makes sure the toast task has been posted before the main looper is drained.
		worker.join();
		// In the test, the main looper runs posted tasks only when it is idled, so the toast
		// exists only after this call.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
	}

}
