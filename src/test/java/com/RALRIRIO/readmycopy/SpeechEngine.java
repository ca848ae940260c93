package com.RALRIRIO.readmycopy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the device's speech engine: it tells that it is ready once bound, on the main
 * thread, offers the languages that a test gives it and keeps the speech rate. An utterance
 * takes the time that the test gives it: it ends when the test calls finish().
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
	static final Set<Locale> languages = new LinkedHashSet<Locale>();
	static float rate = 1f;
	private static final List<Runnable> speaking = new ArrayList<Runnable>();

	/** Languages that the engine offers and can speak. */
	static void offer(Locale... locales) {
		for (Locale locale : locales) {
			languages.add(locale);
			ShadowTextToSpeech.addLanguageAvailability(locale);
		}
	}

	/** Ends the utterances being said, in order; false when there were none. */
	static boolean finish() {
		List<Runnable> done;
		synchronized (speaking) {
			done = new ArrayList<Runnable>(speaking);
			speaking.clear();
		}
		for (Runnable r : done) r.run();
		return !done.isEmpty();
	}

	/** Back to an engine that offers no language. */
	static void stand() {
		languages.clear();
		rate = 1f;
		speaking.clear();
	}

	@Implementation
	protected int initTts() {
		new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
		return TextToSpeech.SUCCESS;
	}

	@Implementation
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		if (utteranceId != null) {
			synchronized (speaking) {
				speaking.add(() -> getUtteranceProgressListener().onDone(utteranceId));
			}
		}
		return super.speak(text, queueMode, params, null);
	}

	@Implementation
	protected Set<Locale> getAvailableLanguages() {
		return languages;
	}

	@Implementation
	protected int setSpeechRate(float speechRate) {
		rate = speechRate;
		return TextToSpeech.SUCCESS;
	}
}
