/*
 * Drives the reading screen under Robolectric on text, HTML and copied texts: screens are opened
 * from Main's list or from an intent, Host lets time pass, and the tests check the shown page, the
 * page counter and the texts given to the speech engine. The static helpers here are shared with
 * CopyServiceTest and EpubTest.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/** The reading screen on a text file, an HTML file and a copied text. */
@RunWith(RobolectricTestRunner.class)
public class LectureTest {
	@After
	public void close() {
		Host.closeAll();
	}

	/** Forty phrases, about 840 characters: three pages of 320. */
	static String story() {
		StringBuilder sb = new StringBuilder();
		// Phrase i is named by i % 26 then i / 26 as letters: 0 gives aa, 15 gives pa, 27 gives
		// bb. Each phrase with its space is 21 characters, so a 320-character page holds 15 (15 ×
		// 21 − 1 = 314, the next word would reach 321), and the 40 make pages of 15, 15 and 10.
		for (int i = 0; i < 40; i++) sb.append("Phrase ").append((char) ('a' + i % 26)).append((char) ('a' + i / 26)).append(" ends here. ");
		return sb.toString().trim();
	}

	static String shown(Lecture lecture) {
		return ((TextView) lecture.findViewById(R.id.textView1)).getText().toString();
	}

	/**
	 * Joins the page field and the total, as in 1 / 3.
	 */
	static String page(Lecture lecture) {
		return ((TextView) lecture.findViewById(R.id.etPageNumber)).getText() + " "
				+ ((TextView) lecture.findViewById(R.id.tvNbPage)).getText();
	}

	/** What was said, blank flushes left out, as one lower-case text. */
	static String said() {
		StringBuilder sb = new StringBuilder();
		// Pause and page turns leave single-space items; they are skipped.
		for (String s : Host.spoken()) if (!s.trim().isEmpty()) sb.append(' ').append(s.trim());
		return sb.toString().trim().toLowerCase(Locale.ROOT);
	}

	static String last() {
		List<String> spoken = Host.spoken();
		return spoken.get(spoken.size() - 1);
	}

	@Test
	public void readsDocumentsAloudToTheEnd() throws Exception {
		// Written in ISO-8859-15, which has a euro sign, so the check at the end proves the text
		// was read back with it intact.
		File txt = Host.write(Host.storage(), "story.txt", (story() + " Price: 5 \u20ac.").getBytes("ISO-8859-15"));
		Lecture lecture = Host.open(txt);
		Host.reading();
		assertTrue(shown(lecture).startsWith("Phrase aa ends here. Phrase ba ends here."));
		assertEquals("1 / 3", page(lecture));
		Host.speakAll();
		assertEquals((story() + " Price: 5 \u20ac.").toLowerCase(Locale.ROOT), said());
		assertEquals("3 / 3", page(lecture));

		File html = Host.write(Host.storage(), "page.html", "<html><body><h1>Title</h1><p>First, a <a href=\"/wiki/Paris\">link</a>.</p>"
				+ "<p>Second is caf\u00e9.</p></body></html>");
		lecture = Host.open(html);
		Host.reading();
		// The h1 title is not shown, and the tags are gone from the text.
		assertEquals("First, a link. Second is caf\u00e9.", shown(lecture).trim());
		Spanned text = (Spanned) ((TextView) lecture.findViewById(R.id.textView1)).getText();
		assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
		Host.speakAll();
		assertTrue(said().endsWith("first, a link. second is caf\u00e9."));

		// For COPY the extra carries the text itself, not a file path.
		Intent copy = new Intent(RuntimeEnvironment.getApplication(), Lecture.class)
				.putExtra("textToRead", "Copied words. Read them!").putExtra("extension", "COPY");
		lecture = Host.launch(Lecture.class, copy);
		Host.reading();
		assertEquals("Copied words. Read them!", shown(lecture));
		Host.speakAll();
		assertTrue(said().endsWith("copied words. read them!"));

		// A text file that cannot be read: the error is shown and the screen keeps going.
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), Lecture.class)
				.putExtra("textToRead", new File(Host.storage(), "gone.txt").getPath()).putExtra("extension", "TXT");
		lecture = Host.launch(Lecture.class, missing);
		// The wait lets the failed load reach the toast.
		Host.run(600);
		assertEquals(lecture.getString(R.string.txt_Error), ShadowToast.getTextOfLatestToast());
	}

	static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Down and up 100 ms apart at the same height; x going from 400 to 100 is a leftward
		// swipe, which turns to the next page.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
	}

	static void typePage(Lecture lecture, String number) {
		TextView field = lecture.findViewById(R.id.etPageNumber);
		field.setText(number);
		// The search action submits the number; the wait ends once a non-blank phrase is spoken.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.run(300);
		Host.until(() -> !last().trim().isEmpty());
	}

	@Test
	public void controlsTheReading() throws Exception {
		Lecture lecture = Host.open(Host.write(Host.storage(), "story.txt", story()));
		Host.reading();
		assertEquals("Phrase aa ends here.", last());

		// Pause is checked by the single-space item and the play button showing again.
		lecture.pause(null);
		SpeechEngine.finish();
		Host.run(300);
		assertEquals(" ", last());
		assertEquals(View.VISIBLE, lecture.findViewById(R.id.imgbtnplay).getVisibility());
		// Play starts the interrupted phrase again from its beginning.
		lecture.play(lecture.findViewById(R.id.imgbtnplay));
		Host.until(() -> !last().trim().isEmpty());
		assertEquals("Phrase aa ends here.", last());
		SpeechEngine.finish();
		// The next phrase keeps the leading space left by the split after the period.
		assertEquals(" phrase ba ends here.", last());

		String first = shown(lecture);
		lecture.avance(lecture.findViewById(R.id.imgbtnplay));
		Host.run(400);
		assertEquals("2 / 3", page(lecture));
		// Page two begins with phrase 15, named pa.
		assertTrue(shown(lecture).startsWith("Phrase pa ends here."));
		assertEquals(" ", last());
		lecture.back(null);
		assertEquals(first, shown(lecture));
		View text = lecture.findViewById(R.id.textView1);
		swipe(text, 400, 100);
		assertEquals("2 / 3", page(lecture));
		swipe(text, 100, 400);
		assertEquals("1 / 3", page(lecture));

		typePage(lecture, "3");
		assertEquals("3 / 3", page(lecture));
		assertTrue(last().startsWith("Phrase"));
		String third = shown(lecture);
		// Page 9 is out of range and leaves page three shown.
		typePage(lecture, "9");
		assertEquals(third, shown(lecture));

		lecture.stop(null);
		assertEquals("1 / 3", page(lecture));
		assertEquals(first, shown(lecture));
	}

	@Test
	public void resumesAtTheBookmark() throws Exception {
		File txt = Host.write(Host.storage(), "story.txt", story());
		Lecture lecture = Host.open(txt);
		Host.reading();
		lecture.avance(lecture.findViewById(R.id.imgbtnplay));
		String second = shown(lecture);
		// The bookmark is saved for this file; the wait gives it time before the file is opened
		// again.
		lecture.save(null);
		Host.run(1200);

		lecture = Host.open(txt);
		Host.reading();
		assertEquals(second, shown(lecture));
		assertEquals("2 / 3", page(lecture));
		// Speech resumes at the saved page: the first ten characters said match its start.
		assertEquals(second.substring(0, 10).toLowerCase(Locale.ROOT), said().substring(0, 10));

		// Another file and a copied text both start at page one, and a copy has no bookmark to
		// save.
		lecture = Host.open(Host.write(Host.storage(), "other.txt", story()));
		Host.reading();
		assertEquals("1 / 3", page(lecture));
		Intent copy = new Intent(RuntimeEnvironment.getApplication(), Lecture.class)
				.putExtra("textToRead", story()).putExtra("extension", "COPY");
		lecture = Host.launch(Lecture.class, copy);
		Host.reading();
		assertEquals("1 / 3", page(lecture));
		assertFalse(lecture.findViewById(R.id.iBsave).isEnabled());
	}

	@Test
	public void speaksWithTheSavedLanguageAndRate() throws Exception {
		SpeechEngine.offer(Locale.ENGLISH, Locale.FRENCH);
		Lecture.setDefaults("languageSpoken2", Locale.FRENCH.getDisplayLanguage(), RuntimeEnvironment.getApplication());
		// The rate is kept in tenths, so 15 becomes 1.5 for the engine; the language is stored by
		// display name, as Pref saves it.
		Lecture.setDefaults("speechRate2", "15", RuntimeEnvironment.getApplication());
		Host.open(Host.write(Host.storage(), "story.txt", story()));
		Host.reading();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(Locale.FRENCH, shadowOf(tts).getCurrentLanguage());
		assertEquals(1.5f, SpeechEngine.rate, 0.001f);
	}

	@Test
	public void leavesForMainOrTheSettings() throws Exception {
		File txt = Host.write(Host.storage(), "story.txt", story());
		Lecture lecture = Host.open(txt);
		Host.reading();
		// Menu opens Pref with the file path and its kind, so that Pref can send the reading back.
		lecture.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent settings = shadowOf(lecture).getNextStartedActivity();
		assertEquals(Pref.class.getName(), settings.getComponent().getClassName());
		assertEquals(txt.getPath(), settings.getStringExtra("textToRead"));
		assertEquals("TXT", settings.getStringExtra("extension"));

		lecture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Main.class.getName(), shadowOf(lecture).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lecture.isFinishing());
		lecture.power_off(null);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A copied text still goes to the settings whole after Previous on its first part.
		Intent copy = new Intent(RuntimeEnvironment.getApplication(), Lecture.class)
				.putExtra("textToRead", "Copied words.").putExtra("extension", "COPY");
		// Built outside Host.launch to keep the controller for the destroy below; this screen is
		// not in Host's list, so closeAll would not cancel its timer.
		ActivityController<Lecture> screen = Robolectric.buildActivity(Lecture.class, copy).setup();
		lecture = screen.get();
		Host.reading();
		lecture.back(lecture.findViewById(R.id.imgbtnplay));
		Host.run(400);
		lecture.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("Copied words.", shadowOf(lecture).getNextStartedActivity().getStringExtra("textToRead"));

		// Once the screen is gone, its page timer is stopped.
		screen.pause().stop().destroy();
		// A cancelled java.util.Timer refuses new tasks with IllegalStateException, which proves
		// destroy cancelled it.
		Timer timer = ReflectionHelpers.getField(lecture, "timer_check_page");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
	}
}
