package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/** Test helper: the device's storage, the app's screens as the user goes through them, time. */
final class Host {
	static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	/** The primary storage, mounted. */
	static File storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	static File write(File dir, String name, byte[] data) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes("UTF-8"));
	}

	/** Main with the permissions granted, its storage listed. */
	static Main startMain(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Main main = launch(Main.class, intent);
		run(600);
		return main;
	}

	static Main startMain() {
		return startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class));
	}

	/** Lets real time (timers, background tasks) and the main looper's clock pass together. */
	static void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static final List<Activity> screens = new ArrayList<Activity>();

	/** Creates the screen, on a device where the reading screen has sized its page (320 characters). */
	static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		Lecture.setDefaults("nbr_de_caractere_par_page", "320", RuntimeEnvironment.getApplication());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		screens.add(activity);
		return activity;
	}

	/** Lets time pass until the condition holds, 10 s at most. */
	static void until(BooleanSupplier condition) {
		for (int t = 0; t < 10000 && !condition.getAsBoolean(); t += 100) run(100);
	}

	/** Waits until the screen created last begins to speak. */
	static void reading() {
		until(() -> !spoken().isEmpty());
	}

	/** Lets the engine say all that the app gives it, until it has been silent for a while. */
	static void speakAll() {
		for (int silent = 0; silent < 4; ) {
			silent = SpeechEngine.finish() ? 0 : silent + 1;
			run(300);
		}
	}

	/** The screen that the activity started last, created from its intent. */
	static <T extends Activity> T follow(android.content.ContextWrapper from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return launch(screen, intent);
	}

	/** Stops the reading screens' timers, which run until a screen is destroyed; resets the engine. */
	static void closeAll() {
		for (Activity activity : screens) {
			if (activity instanceof Lecture) ((Timer) ReflectionHelpers.getField(activity, "timer_check_page")).cancel();
		}
		screens.clear();
		SpeechEngine.stand();
	}

	/** Taps the row of Main's list that shows the name. */
	static void tap(Main main, String name) {
		ListView list = main.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((RowFile) list.getAdapter().getItem(i)).title.equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/** Opens the file from Main's list of its folder. */
	static Lecture open(File file) {
		Main main = startMain();
		main.setDir(file.getParent());
		tap(main, file.getName());
		return follow(main, Lecture.class);
	}

	static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return shadowOf(tts).getSpokenTextList();
	}
}
