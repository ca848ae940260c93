package com.RALRIRIO.readmycopy;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the device's speech engine: it tells that it is ready once bound, on the main
 * thread, and offers the languages that a test gives it.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
	static final Set<Locale> languages = new LinkedHashSet<Locale>();

	/** Languages that the engine offers and can speak. */
	static void offer(Locale... locales) {
		for (Locale locale : locales) {
			languages.add(locale);
			ShadowTextToSpeech.addLanguageAvailability(locale);
		}
	}

	@Implementation
	protected int initTts() {
		new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
		return TextToSpeech.SUCCESS;
	}

	@Implementation
	protected Set<Locale> getAvailableLanguages() {
		return languages;
	}
}
