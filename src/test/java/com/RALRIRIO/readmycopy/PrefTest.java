/*
 * Goes from Lecture to the settings screen and back, checking that the chosen language and rate
 * reach the speech engine and stay in force for the next document. SpeechEngine supplies the
 * offered languages, and its static rate field shows the value Lecture finally set. Host opens the
 * screens and follows the intents between them.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

/** The settings screen: spoken language and speech rate. */
@RunWith(RobolectricTestRunner.class)
public class PrefTest {
	@After
	public void close() {
		Host.closeAll();
	}

	@Test
	public void savesTheLanguageAndRateForTheDocument() throws Exception {
		// Four locales go in but only three names come out, since ENGLISH and UK both show as
		// English. Position 1 is French, which the engine is later set to.
		SpeechEngine.offer(Locale.GERMAN, Locale.FRENCH, Locale.ENGLISH, Locale.UK);
		File txt = Host.write(Host.storage(), "story.txt", LectureTest.story());
		Lecture lecture = Host.open(txt);
		Host.reading();
		lecture.select_language(null);
		Pref pref = Host.follow(lecture, Pref.class);
		Host.run(100);
		Spinner languages = pref.findViewById(R.id.spLanguagePref);
		assertEquals(3, languages.getCount());
		assertEquals("English", languages.getItemAtPosition(0));
		// The rate field holds the rate times ten: 10 stands for 1.0, and the 15 typed here
		// arrives as 1.5.
		assertEquals("10", ((EditText) pref.findViewById(R.id.etSpeechRate)).getText().toString());
		languages.setSelection(1);
		((EditText) pref.findViewById(R.id.etSpeechRate)).setText("15");
		pref.save(null);

		lecture = Host.follow(pref, Lecture.class);
		Host.reading();
		assertEquals("1 / 3", LectureTest.page(lecture));
		assertEquals(Locale.FRENCH, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		assertEquals(1.5f, SpeechEngine.rate, 0.001f);

		// A copied text goes to the settings and comes back whole; Back saves nothing.
		Intent copy = new Intent(RuntimeEnvironment.getApplication(), Lecture.class)
				.putExtra("textToRead", LectureTest.story()).putExtra("extension", "COPY");
		// COPY marks text carried in the intent itself rather than a file, and the settings saved
		// before still show for it.
		lecture = Host.launch(Lecture.class, copy);
		Host.reading();
		lecture.select_language(null);
		pref = Host.follow(lecture, Pref.class);
		Host.run(100);
		languages = pref.findViewById(R.id.spLanguagePref);
		assertEquals("French", languages.getSelectedItem());
		assertEquals("15", ((EditText) pref.findViewById(R.id.etSpeechRate)).getText().toString());
		languages.setSelection(2);
		// Back returns the same text and extension to Lecture but drops the switch to position 2,
		// so languageSpoken2 still reads French.
		pref.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(pref).getNextStartedActivity();
		assertEquals(LectureTest.story(), back.getStringExtra("textToRead"));
		assertEquals("COPY", back.getStringExtra("extension"));
		assertEquals("French", Lecture.getDefaults("languageSpoken2", null, pref));
	}
}
