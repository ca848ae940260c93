/*
 * Drives Main, the file browser, through Host against a storage folder and a second folder named
 * by SECONDARY_STORAGE that is used as the removable card. Each test starts Main and checks what
 * the screen shows: the path label, the list rows, toasts and spoken messages. It also checks the
 * intents Main starts for Lecture, SearchEngine, store pages and the speech engine. The search
 * tests go round trip: Main hands off to SearchEngine, whose result intent starts a new Main that
 * shows the matches.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen's jobs: browse, choose storage, search, open, help, set-up. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final File sd = Host.storage();
	/** The second, removable storage that ExternalStorage finds through SECONDARY_STORAGE. */
	private final File external = new File(System.getenv("SECONDARY_STORAGE"));

	/**
	 * Empties and removes the card folder after each test, so a test that expects no card at first
	 * does not see files another test left. listFiles gives null when the folder is absent.
	 */
	@After
	public void removeExternal() {
		for (File f : external.listFiles() == null ? new File[0] : external.listFiles()) f.delete();
		external.delete();
	}

	/**
	 * Titles of the list rows in adapter order, so every assertion on this list also fixes the
	 * sort order.
	 */
	private static List<String> listed(Main main) {
		ListView list = main.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((RowFile) list.getAdapter().getItem(i)).title);
		return names;
	}

	private static String path(Main main) {
		return ((TextView) main.findViewById(R.id.path)).getText().toString();
	}

	@Test
	public void browsesFoldersAndRemembersThem() throws Exception {
		File docs = new File(sd, "Docs");
		Host.write(docs, "inner.txt", "");
		Main main = Host.startMain();
		Host.tap(main, "Docs");
		assertEquals(List.of("inner.txt"), listed(main));
		// The opened folder is kept under dirPath in Main's own preferences, and the next start
		// reads it from there.
		assertEquals(docs.getPath(), main.getPreferences(Context.MODE_PRIVATE).getString("dirPath", ""));

		// The next start opens the remembered folder; Back and the Back key go up.
		main = Host.startMain();
		assertEquals(List.of("inner.txt"), listed(main));
		Host.tap(main, "inner.txt");
		main = Host.startMain();
		// Tapping the file started Lecture but left dirPath on Docs, so this start opens Docs
		// again and back(null) goes up one level to the storage folder.
		main.back(null);
		assertEquals("location : " + sd.getPath(), path(main));
		main.setDir(docs.getPath());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("location : " + sd.getPath(), path(main));
		// Going up is remembered as well: dirPath now holds the storage folder.
		assertEquals(sd.getPath(), main.getPreferences(Context.MODE_PRIVATE).getString("dirPath", ""));

		// The list calls OnCannotFileRead for a folder it may not read (root here reads them all).
		main.OnCannotFileRead(docs);
		String message = ShadowToast.getTextOfLatestToast();
		// The toast text need only be found within the resource string, and the same text must be
		// the last one spoken.
		assertTrue(main.getString(R.string.message_cant_read_Folder).contains(message));
		assertEquals(message, Host.spoken().get(Host.spoken().size() - 1));
	}

	@Test
	public void choosesTheStorage() throws Exception {
		Host.write(sd, "internal.txt", "");
		Main main = Host.startMain();
		// From the parent of the storage folder, with no card present, choose_sd goes straight to
		// internal storage and shows no dialog.
		main.setDir(new File(sd, "..").getCanonicalPath());
		main.choose_sd(null);
		assertEquals(List.of("internal.txt"), listed(main));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Host.write(external, "card.pdf", "");
		// With a file on the card there are two storages, so a dialog asks which one to use: item
		// 0 is internal, item 1 the card.
		main.choose_sd(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals(main.getString(R.string.txt_Select_SD), shadow.getTitle().toString());
		assertEquals(main.getString(R.string.txt_Internal_SD), shadow.getItems()[0].toString());
		assertEquals(main.getString(R.string.txt_External_SD), shadow.getItems()[1].toString());
		shadow.clickOnItem(1);
		// The switch to the card is awaited on the path label before the list is checked.
		Host.until(() -> path(main).endsWith(external.getPath()));
		assertEquals(List.of("card.pdf"), listed(main));

		// Only the removable card is there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		main.choose_sd(null);
		assertEquals("location : " + external.getPath(), path(main));
	}

	/** Searches from SearchEngine with the name, the type at that place of the spinner. */
	private Main search(String name, int type) {
		Main main = Host.startMain();
		main.search(null);
		// Main finishes when it hands over to SearchEngine, and only then is the started activity
		// followed.
		Host.until(main::isFinishing);
		SearchEngine engine = Host.follow(main, SearchEngine.class);
		((TextView) engine.findViewById(R.id.editTextFilename)).setText(name);
		((Spinner) engine.findViewById(R.id.spinnerExtension)).setSelection(type);
		engine.Search(null);
		// The intent that SearchEngine starts with its results starts a fresh Main, and that Main
		// is what gets returned.
		Main results = Host.startMain(shadowOf(engine).getNextStartedActivity());
		Host.until(() -> path(results).endsWith(results.getString(R.string.readable_files_found)));
		return results;
	}

	@Test
	public void searchesTheStorage() throws Exception {
		Host.write(new File(sd, "A/B"), "My Notes.txt", "");
		Host.write(sd, "notes.pdf", "");
		Host.write(sd, "page.htm", "");
		Host.write(sd, "site.html", "");
		Host.write(sd, "book.epub", "");
		Host.write(sd, "notes.doc", "");
		Host.write(new File(sd, "A"), "notes.pdf", "");

		// NOTES matches My Notes.txt and both notes.pdf files whatever the case and wherever the
		// word stands in the name, but it does not match notes.doc. The path label then reads the
		// count before the found text (3 here) with no location prefix.
		Main main = search("NOTES", 0);
		assertEquals(List.of("My Notes.txt", "notes.pdf", "notes.pdf"), listed(main));
		assertEquals("3 " + main.getString(R.string.readable_files_found), path(main));
		// Type 4 with an empty name lists page.htm and site.html alike.
		assertEquals(List.of("page.htm", "site.html"), listed(search("", 4)));
		// Every readable type at every depth. This fixed order breaks if either the sort or the
		// folder traversal changes.
		assertEquals(List.of("My Notes.txt", "book.epub", "notes.pdf", "notes.pdf", "page.htm", "site.html"), listed(search("", 0)));

		// Each of two files of the same name opens from its own row.
		Main pdfs = search("note", 2);
		assertEquals(List.of("notes.pdf", "notes.pdf"), listed(pdfs));
		ListView list = pdfs.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		// The paths go into a set because the two rows may list the top-level file and the one in
		// A in either order. Each row must open its own path.
		Set<String> opened = new HashSet<String>();
		opened.add(shadowOf(pdfs).getNextStartedActivity().getStringExtra("textToRead"));
		opened.add(shadowOf(pdfs).getNextStartedActivity().getStringExtra("textToRead"));
		assertEquals(Set.of(new File(sd, "notes.pdf").getPath(), new File(sd, "A/notes.pdf").getPath()), opened);

		// Back from the results browses again; SearchEngine's back button returns to Main.
		main.back(null);
		assertTrue(path(main).startsWith("location : "));
		main.search(null);
		Host.until(main::isFinishing);
		SearchEngine engine = Host.follow(main, SearchEngine.class);
		engine.back_to_main(null);
		assertEquals(Main.class.getName(), shadowOf(engine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensReadableFiles() throws Exception {
		File txt = Host.write(sd, "story.txt", "Hello.");
		Main main = Host.startMain();
		Host.tap(main, "story.txt");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Lecture.class.getName(), intent.getComponent().getClassName());
		assertEquals(txt.getPath(), intent.getStringExtra("textToRead"));
		// The extension extra is upper case, TXT for story.txt, and Main finishes once Lecture is
		// started.
		assertEquals("TXT", intent.getStringExtra("extension"));
		assertTrue(main.isFinishing());

		// A file sent by another app.
		main = Host.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sd, "page.htm"))));
		// page.htm is never written, yet it is still sent on with extension HTML: .htm maps to
		// HTML, and the file's absence does not stop the hand-off.
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("HTML", intent.getStringExtra("extension"));
		main = Host.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sd, "letter.doc"))));
		// A .doc file is not readable, so Main stays open and both shows and speaks
		// message_cant_read_file.
		assertFalse(main.isFinishing());
		String message = ShadowToast.getTextOfLatestToast();
		assertTrue(main.getString(R.string.message_cant_read_file).contains(message));
		assertEquals(message, Host.spoken().get(Host.spoken().size() - 1));
		// After the refused file, Back leaves the path label at the root, /.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("location : /", path(main));
	}

	@Test
	public void opensTheStorePages() {
		Main main = Host.startMain();
		main.help(null);
		// Help opens this app's own store page through the market scheme.
		assertEquals("market://details?id=com.RALRIRIO.readmycopy", shadowOf(main).getNextStartedActivity().getDataString());
		main.history(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.txt_GetProVersion), shadowOf(dialog).getTitle().toString());
		// The positive button of the offer dialog opens the store page of the other package.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertEquals("market://details?id=com.RALRIRIO.readforme", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void setsItselfUpOnlyWhenPermitted() throws Exception {
		Host.write(sd, "a.txt", "");
		// Built directly rather than through Host.startMain, this Main gets no grant. Even though
		// a.txt exists, its list still has no adapter after the wait.
		Main refused = Robolectric.buildActivity(Main.class).setup().get();
		Host.run(600);
		assertNull(((ListView) refused.findViewById(R.id.list)).getAdapter());
		// -1 is PERMISSION_DENIED, and a refusal closes Main.
		refused.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[] {-1, -1, -1, -1});
		assertTrue(refused.isFinishing());

		Main main = Host.startMain();
		// A permitted start first asks the speech engine to check its voice data, and a FAIL
		// answer sends the user to the install screen.
		Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(main).getNextStartedActivity().getAction());

		// power_off kills the app's own process instead of only finishing the screen.
		main.power_off(null);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
