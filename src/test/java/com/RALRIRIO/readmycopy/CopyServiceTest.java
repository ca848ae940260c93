/*
 * Follows a copy from Main's button to speech under Robolectric: the button shows a toast,
 * finishes Main and starts CopyService, the service ignores a blank clip and stops itself on a
 * real one, and the Lecture it started shows the whole copy.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Copy and read: Main's copy button, then a text copied in another app. */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {
	@After
	public void close() {
		Host.closeAll();
	}

	@Test
	public void readsWhatTheUserCopies() {
		Main main = Host.startMain();
		main.BtnCopy_Click(null);
		assertTrue(main.getString(R.string.message_copy_text).contains(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.isFinishing());
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(CopyService.class.getName(), start.getComponent().getClassName());
		CopyService service = Robolectric.buildService(CopyService.class, start).create().startCommand(0, 1).get();

		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Two spaces trim to an empty text, so the service must keep listening.
		clipboard.setPrimaryClip(ClipData.newPlainText("", "  "));
		assertFalse(shadowOf(service).isStoppedBySelf());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "A copied text. Hear it."));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Host.follow checks that the service started Lecture and creates it from that intent.
		Lecture lecture = Host.follow(service, Lecture.class);
		Host.reading();
		assertEquals("A copied text. Hear it.", LectureTest.shown(lecture));
		// The last thing spoken is the first phrase alone, cut after its period, while the whole
		// copy is shown.
		assertEquals("A copied text.", LectureTest.last());
	}
}
