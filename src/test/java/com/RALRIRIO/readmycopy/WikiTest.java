/*
 * Exercises the Wikipedia screen. Wiki builds a page address from the typed topic, and the loaded
 * page's script hands its HTML back through the HTMLOUT JavaScript interface. The app then saves
 * the page and opens Lecture to show and speak it. Links in Lecture's text load in Lecture's own
 * WebView, and the HTML that comes back opens a further Lecture. openWiki does the shared start,
 * from Main through the voice-data check, and the tests supply pages by calling processHTML
 * directly.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/** Wikipedia: look a topic up, read it, follow its links. */
@RunWith(RobolectricTestRunner.class)
public class WikiTest {
	@After
	public void close() {
		Host.closeAll();
	}

	/** The Wikipedia screen from Main, once the engine's voice-data check has passed. */
	static Wiki openWiki() {
		return openWiki(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
	}

	/** The Wikipedia screen from Main, once the engine's voice-data check has given its result. */
	static Wiki openWiki(int voiceData) {
		// Chinese and English are offered, and the tests expect English to be preselected as the
		// spoken language.
		SpeechEngine.offer(Locale.CHINESE, Locale.ENGLISH);
		Main main = Host.startMain();
		main.btnWikiClick(null);
		Wiki wiki = Host.follow(main, Wiki.class);
		// Wiki asks the engine for a voice-data check when it starts, and the test answers that
		// request with the given result.
		Intent check = shadowOf(wiki).getNextStartedActivityForResult().intent;
		shadowOf(wiki).receiveResult(check, voiceData, null);
		return wiki;
	}

	/** The page's script hands the page's HTML to the app. */
	static void pageArrives(Activity screen, String html) {
		// processHTML is what the page's script would call, so calling it here delivers a page
		// without any real load.
		WebView web = screen.findViewById(R.id.webView);
		((WikiInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).processHTML(html);
	}

	static String lastUrl(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	static void search(Wiki wiki, String topic) {
		((EditText) wiki.findViewById(R.id.editTextWiki)).setText(topic);
		wiki.SearchWiki(null);
	}

	@Test
	public void looksATopicUpAndReadsIt() throws Exception {
		Wiki wiki = openWiki();
		assertEquals("English", ((Spinner) wiki.findViewById(R.id.spLanguage)).getSelectedItem());
		// An empty topic loads no page at all.
		search(wiki, "");
		assertNull(lastUrl(wiki));

		search(wiki, "eiffel tower");
		// The topic becomes the address: spaces turn into underscores and the first letter goes
		// upper case, so eiffel tower becomes Eiffel_tower.
		assertEquals("https://en.wikipedia.org/wiki/Eiffel_tower", lastUrl(wiki));
		assertEquals("English", Lecture.getDefaults("languageSpoken2", null, wiki));
		pageArrives(wiki, "<head></head><body><p>The tower is in <a href=\"/wiki/Paris\">Paris</a>.</p></body>");
		// The arriving HTML is stored in the files folder under the page name plus .html before
		// Lecture opens it.
		assertTrue(new File(wiki.getFilesDir(), "Eiffel_tower.html").exists());
		Lecture lecture = Host.follow(wiki, Lecture.class);
		Host.reading();
		// Tags are dropped, so the link shows as its text, and the same sentence is spoken.
		assertEquals("The tower is in Paris.", LectureTest.shown(lecture).trim());
		assertEquals("The tower is in Paris.", LectureTest.last().trim());

		wiki = openWiki();
		search(wiki, "late page");
		// After eleven seconds with no page, Wiki shows txt_Error. A page that arrives after that
		// is ignored, and Wiki does not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(wiki.getString(R.string.txt_Error), ShadowToast.getTextOfLatestToast());
		pageArrives(wiki, "<p>Too late.</p>");
		assertFalse(wiki.isFinishing());
	}

	@Test
	public void followsALinkOfThePage() throws Exception {
		Wiki wiki = openWiki();
		search(wiki, "eiffel tower");
		pageArrives(wiki, "<p>The tower is in <a href=\"/wiki/Paris\">Paris</a>.</p>");
		Lecture lecture = Host.follow(wiki, Lecture.class);
		Host.reading();

		TextView text = lecture.findViewById(R.id.textView1);
		Spanned shown = (Spanned) text.getText();
		// The first clickable span is the Paris link. Its site-relative href is loaded as a full
		// Wikipedia address in Lecture's own WebView.
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(text);
		assertEquals("https://en.wikipedia.org/wiki/Paris", lastUrl(lecture));
		pageArrives(lecture, "<p>Paris is a city.</p>");
		// The new HTML starts another Lecture, which shows and speaks the linked page.
		lecture = Host.follow(lecture, Lecture.class);
		Host.reading();
		assertEquals("Paris is a city.", LectureTest.shown(lecture).trim());
		assertEquals("Paris is a city.", LectureTest.last().trim());
	}

	@Test
	public void goesBackToMain() {
		// Without voice data the engine's install screen opens and the screen stays usable.
		Wiki wiki = openWiki(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(wiki).getNextStartedActivity().getAction());
		// A failed voice check opens the engine's install screen, and the latest dialog is no
		// longer showing, so the screen stays usable.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("English", ((Spinner) wiki.findViewById(R.id.spLanguage)).getSelectedItem());
		// The Back key starts Main and finishes Wiki.
		wiki.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Main.class.getName(), shadowOf(wiki).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wiki.isFinishing());
	}
}
