/*
 * Reads a document aloud with the platform text-to-speech engine, one screen-sized page and one
 * phrase at a time. onCreate takes the source from the launching intent: a PDF, EPUB, plain text
 * or HTML file, pasted text, or a fetched wiki page. A 250 ms timer then drives the work. It first
 * calibrates how many characters fit on screen, then calls initDocument, which opens the source,
 * splits it into pages through Livre and starts Speak. Each finished utterance triggers the next
 * phrase, and running out of phrases calls avance, which moves to the next screen page or parses
 * the next PDF page or EPUB chapter. Shared fields such as PageEnCours, livre and isPause carry
 * the reading position between the timer, the speech callback and the buttons, and a bookmark in
 * default shared preferences can restore it.
 */
package com.RALRIRIO.readmycopy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.omt.epubreader.domain.Book;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the speech engine's init listener, as an empty dialog click listener, and as the
 * WikiListener whose WikiReady receives a fetched wiki page.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Lecture extends Activity implements OnInitListener,
		android.content.DialogInterface.OnClickListener, WikiListener {
	/**
	 * Request code that onActivityResult compares against to recognise the result of a voice-data
	 * check.
	 */
	private static int MY_DATA_CHECK_CODE = 1234;

	/**
	 * Current text split into screen pages; it stays null until init_Pages runs, and most button
	 * handlers do nothing while it is null.
	 */
	private Livre livre;

	/**
	 * EPUB book handed over by OpenAsyncFileEPUB once opening has finished; its chapters are the
	 * source pages.
	 */
	private Book book;

	private Context context;

	/** A static variable to access GA Tracker object */
	public static Tracker tracker;
	/**
	 * Static so other classes can reach the same tracker; onCreate creates a new one each time it
	 * runs.
	 */
	public static GoogleAnalytics analytics;
	private String message_saving_bookmark;
	/**
	 * Interstitial ad loaded ahead of time; play and select_language show it on a one-in-eight
	 * draw, and only when it is loaded.
	 */
	private InterstitialAd mInterstitialAd;
	private Random rand;
	/**
	 * Activity kept for the ad-close callback, where "this" would refer to the listener.
	 */
	private Context select_language_Context;

	/**
	 * Web view that loads the wiki page behind a tapped link; url holds that link's path for
	 * WikiReady.
	 */
	private WebView browser;
	String url;

	// GUI
	private TextView texte_v;
	private TextView tv_Reading;
	/**
	 * Speech engine; stop_agent interrupts speech by flushing its queue.
	 */
	private TextToSpeech agent;
	/**
	 * Handles calibration, document loading and the end of the source every 250 ms. pause cancels
	 * it and StartTimer builds a new Timer, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer timer_check_page;
	private TelephonyManager mTM;

	// Used by Pref
	private String language;
	/**
	 * Speech rate in tenths, so 10 is normal speed; Speak divides it by 10.
	 */
	private int speechRate = 10;

	private String txt_Reading;
	private String txt_Error;
	private String message_error_occured_init_TTS = "";
	/**
	 * Progress dialog shared by save and the wiki link search.
	 */
	private ProgressDialog reading;

	// Var default
	private int precedente_page = 1;
	/**
	 * False means a saved bookmark for this same file still has to be applied; the timer sets it
	 * true once the document is showing.
	 */
	private boolean pref_checked = false;
	/**
	 * onCreate always sets this true, and the timer loads the document only while it is true.
	 */
	private boolean repondue = false;
	/**
	 * Makes sure the empty-EPUB error toast and the return to the main screen happen once.
	 */
	private boolean erreur_afficher = false;
	/**
	 * While true, each timer tick calls initDocument. The EPUB and PDF branches set it back to
	 * true, so the tick keeps polling their background task until it finishes.
	 */
	private boolean isOnCreate = true;
	/**
	 * True while an EPUB or PDF background open is running, so initDocument starts only one task.
	 */
	private boolean WaitForOpen = false;
	private String textToRead = "";
	/**
	 * Screen-page index within livre, restored from the bookmark.
	 */
	private int indexPage = 0;
	/**
	 * Characters per screen page; onCreate overwrites it from preferences, where 0 means the size
	 * has not been calibrated yet.
	 */
	private int nbr_de_caractere_par_page = 800;
	private OpenAsyncFileEPUB OAF_EPUB = null;
	private OpenAsyncFilePDF OAF_PDF = null;
	private String fullPath = "";
	/**
	 * Stays false until the screen-page size is known, either from preferences or from the timer's
	 * calibration.
	 */
	private boolean IsInited = false;
	EditText etPageNumber;
	TextView tvNumberOfPage;
	ImageButton btn_play;
	ImageButton btn_pause;
	/**
	 * 1-based number of the next PDF page or EPUB chapter to parse; the parsers leave it one past
	 * the page they read.
	 */
	private int PageEnCours = 1;
	/**
	 * Count of source pages: PDF pages, EPUB chapters, or screen pages for text sources.
	 */
	private int NumberOfPages = 0;
	private PdfReader reader;
	private PdfReaderContentParser parser;
	/**
	 * Set when the speech callback runs out of text on the last page; it tells the timer to load
	 * more text or stop.
	 */
	private boolean finish_speacking = false;
	/**
	 * Marks an avance that comes from a swipe, so avance shows the play button instead of resuming
	 * speech.
	 */
	boolean actionHumaine = false;
	/**
	 * True while advancing by swipe; avance then does not start speaking again.
	 */
	private boolean isSwap = false;
	private String new_text = "";
	boolean isBackPage = false;
	boolean timerStarted = false;
	/**
	 * While true, the utterance callback does nothing, so the blank utterance from stop_agent does
	 * not chain on to the next phrase.
	 */
	private boolean isPause = false;
	/**
	 * Source type. onCreate turns WIKI input into HTML, and get_pref can replace the type with the
	 * bookmarked one.
	 */
	private EnumTypeExtension extension;
	private boolean isDev;
	/**
	 * Set when the wiki fetch gives up after 10 seconds, so a late WikiReady is ignored.
	 */
	boolean timeout = false;
	/**
	 * Bridge object exposed to the web view under the name HTMLOUT; its html field holds the
	 * fetched page.
	 */
	WikiInterface JSHtml;

	/**
	 * Sets up analytics, the ad, the views and the text source, then starts the speech engine and
	 * the timer. The document itself is loaded later by the timer, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		context = this;

		// GA Tracker
		analytics = GoogleAnalytics.getInstance(this);
		// Analytics hits are batched and sent every 1800 seconds (30 minutes).
		analytics.setLocalDispatchPeriod(1800);
		browser = (WebView) findViewById(R.id.webView);

		tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.intersticial_ad_unit_id));
		requestNewInterstitial();
		rand = new Random();

		// The screen stays on and the orientation is fixed, so the calibrated characters-per-page
		// value stays valid while reading.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		texte_v = (TextView) findViewById(R.id.textView1);
		texte_v.setSingleLine(false);
		texte_v.setText("");
		// If the stored value is 0 or missing, calibration is left to the timer, which grows the
		// text by 32 characters per tick.
		nbr_de_caractere_par_page = Integer.parseInt(getDefaults(
				"nbr_de_caractere_par_page", "0", this));
		if (nbr_de_caractere_par_page != 0) {
			IsInited = true;
		}

		texte_v.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Calibration ends when the text in the view is taller than 70% of the display.
				// Example: a 1920-pixel display gives a 1344-pixel limit; with 48-pixel lines, 29
				// lines (1392 pixels) pass it, and the character count reached so far is stored.
				if (left != 0 || top != 0 || right != 0 || bottom != 0) {

					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int height = size.y;
					int maxTextHeight = (int) (height * 0.7F);
					int NbLig = texte_v.getLineCount();
					int lineHeight = texte_v.getLineHeight();
					int textHeight = NbLig * lineHeight;
					if (textHeight > maxTextHeight) {
						IsInited = true;
						setDefaults("nbr_de_caractere_par_page",
								String.valueOf(nbr_de_caractere_par_page),
								context);
					}
				}
			}
		});

		init_message();

		// Speak matches this language against the engine's locales by display name; null keeps the
		// engine default.
		language = getDefaults("languageSpoken2", null, this);
		speechRate = Integer.parseInt(getDefaults("speechRate2", "10", this));

		etPageNumber = (EditText) findViewById(R.id.etPageNumber);
		tvNumberOfPage = (TextView) findViewById(R.id.tvNbPage);

		tv_Reading = (TextView) findViewById(R.id.reading);
		// The intent must carry "extension" holding an EnumTypeExtension name. "textToRead" holds
		// a file path, or the text itself for COPY.
		this.extension = EnumTypeExtension.valueOf(getIntent().getExtras()
				.getString("extension"));
		// Pasted text and wiki pages have no bookmark, so the save button is disabled for them.
		if (extension == EnumTypeExtension.WIKI) {
			findViewById(R.id.iBsave).setEnabled(false);
			this.fullPath = getIntent().getExtras().getString("textToRead");
			extension = EnumTypeExtension.HTML;
		} else {
			if (extension == EnumTypeExtension.COPY) {
				findViewById(R.id.iBsave).setEnabled(false);
				this.textToRead = getIntent().getExtras()
						.getString("textToRead");
			} else {
				this.fullPath = getIntent().getExtras()
						.getString("textToRead");
			}
		}

		this.isDev = getIntent().getExtras().getBoolean("isDev");

		btn_play = (ImageButton) findViewById(R.id.imgbtnplay);
		btn_pause = (ImageButton) findViewById(R.id.imgbtnpause);

		// Touching the page field clears it so a new number can be typed.
		etPageNumber.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				etPageNumber.setText("");
				return false;
			}
		});

		etPageNumber.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etPageNumber.setText("");
			}
		});

		etPageNumber.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Jumps to a typed page number. It is a 1-based source page: a PDF page, an EPUB
				// chapter, or a screen page for text types.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!v.getText().toString().equals("")) {
						// Reading is paused first, so the old page's speech stops before the text
						// changes.
						if (isPause == false)
							pause(null);
						int memPageEnCours = PageEnCours;
						PageEnCours = Integer.parseInt(v.getText().toString());
						if (PageEnCours > 0 && PageEnCours <= NumberOfPages) {
							if (extension == EnumTypeExtension.PDF) {
								// parsePdf reads the page that PageEnCours now points at and
								// re-pages livre; parseEPUB does the same for a chapter.
								try {
									textToRead = parsePdf().replaceAll("[\n]",
											" ");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (extension == EnumTypeExtension.EPUB) {

								try {
									textToRead = parseEPUB().replaceAll("[\n]",
											" ");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (extension == EnumTypeExtension.TXT
									|| extension == EnumTypeExtension.HTML
									|| extension == EnumTypeExtension.COPY
									|| extension == EnumTypeExtension.WIKI) {
								// For text types the number indexes livre directly, so page 3
								// selects IndexPage 2.
								livre.IndexPage = PageEnCours - 1;
								setTextViewHTML(texte_v, livre.GetCurrentPage().Text);
							}

						} else {
							// For an out-of-range number, PageEnCours is restored and the field
							// shows PageEnCours - 1, the page the parsers last read.
							PageEnCours = memPageEnCours;
							v.setText(Integer.toString(PageEnCours - 1));
						}
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etPageNumber
								.getWindowToken(), 0);
						// Speaking restarts 250 ms later in both cases.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Speak();
							}
						}, 250); // tempo attente

						handled = true;

					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etPageNumber
								.getWindowToken(), 0);
						etPageNumber.setText(Integer.toString(PageEnCours - 1));
						v.setText(Integer.toString(PageEnCours - 1));
					}
				}
				return handled;
			}
		});

		// HTML text gets no swipe handler, so touches reach its clickable links.
		if (extension != EnumTypeExtension.HTML) {

			texte_v.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN): {
						x1 = event.getX();
						break;
					}
					case (MotionEvent.ACTION_UP): {
						x2 = event.getX();
						float deltaX = x2 - x1;
						// Only horizontal moves longer than MIN_DISTANCE pixels count. A move to
						// the right goes back; a move to the left advances without resuming
						// speech.
						if (Math.abs(deltaX) > MIN_DISTANCE) {
							if (x2 > x1)
								back(null);
							else {
								actionHumaine = true;
								isSwap = true;
								avance(null);
							}
						}
						break;
					}
					}
					// Returning true consumes the touch, so both the down and the up event arrive
					// here.
					return true;
				}
			});
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		agent = new TextToSpeech(this, this);

		// A bookmark applies only when its stored path equals this file and the text is neither
		// pasted nor fetched from the wiki.
		if (isPrefForFile(fullPath) == false || extension == EnumTypeExtension.COPY||extension == EnumTypeExtension.WIKI) {
			pref_checked = true;
			repondue = true;
		} else {
			pref_checked = false;
			repondue = true;
		}
		CheckPermission();
		StartTimer();

	}

	/**
	 * Asks for the network and storage permissions in a single request when any of them is
	 * missing.
	 */
	private void CheckPermission() {
		String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
		int PERMISSION_ALL =1;

		if(!hasPermissions(this, PERMISSIONS)){
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		}

	
	}
	
	// Check the permissions requested
	public static boolean hasPermissions(Context context, String... permissions) {
		// Below Android 6 permissions are granted at install time, so the check passes; a null
		// context or a null list also returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked. If it is denied, or the array is empty, the activity
		// closes.
		if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			finish();
		}
	}
	
	//On click button Wikipedia
	public void btnWikiClick(View view) {
		// Speech is paused before the wiki screen opens.
		pause(null);
		Intent intent = new Intent(this, Wiki.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

	}

	/**
	 * Stores a string in default shared preferences with a synchronous commit, so the value is
	 * written when the call returns.
	 */
	public static void setDefaults(String key, String value, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Every setting in this class is kept as a string, numbers included; callers parse them.
	 */
	public static String getDefaults(String key, String defaultVar,
			Context context) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, defaultVar);

	}

	/**
	 * Minimum horizontal swipe length, in pixels.
	 */
	static final int MIN_DISTANCE = 150;
	private float x1, x2;

	/**
	 * Called by the timer while isOnCreate is set. Each source type loads its text and pages it
	 * through init_Pages. It then either speaks from the start or, when a bookmark applies, shows
	 * the saved screen page and speaks 250 ms later.
	 */
	private void initDocument() {

		// get_pref can change extension and fullPath, so it runs before the type branches below.
		if (pref_checked == false && isPrefForFile(fullPath) == true)
			get_pref();

		/* -------------------- EPUB --------------------------------------- */
		if (extension == EnumTypeExtension.EPUB) {
			isOnCreate = true;
			// On the first call, the EPUB is opened in the background with a 40-second watchdog.
			// If the task is still running then, the watchdog cancels it, shows the error and
			// returns to the main screen.
			if (WaitForOpen == false) {
				OAF_EPUB = new OpenAsyncFileEPUB();
				OAF_EPUB.execute(fullPath);

				final Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (OAF_EPUB != null && OAF_EPUB.getStatus() != AsyncTask.Status.FINISHED) {
							// cancel is repeated until the task reports that it is cancelled.
							do {
								OAF_EPUB.cancel(true);
							}while(!OAF_EPUB.isCancelled());
							OAF_EPUB = null;
							MakeToast(txt_Error);
							back_action();
						}
					}
				}, 40000); // 40s to wait open file
				WaitForOpen = true;
			}

			// Later calls poll the task. A failure aborts to the main screen; a finished book
			// falls through to parsing.
			if (OAF_EPUB != null) {
				book = OAF_EPUB.getBook();
				if (OAF_EPUB.isException() == true) {
					isOnCreate = false;
					WaitForOpen = false;
					do {
						OAF_EPUB.cancel(true);
					}while(!OAF_EPUB.isCancelled());
					OAF_EPUB = null;
					MakeToast(txt_Error);
					back_action();
				}
			}

			// book is non-null only after the task has produced it; the chapter at PageEnCours is
			// then paged and read.
			if (book != null) {
				isOnCreate = false;
				WaitForOpen = false;
				OAF_EPUB = null;
				try {
					textToRead = parseEPUB().replaceAll("[\n]", " ");
				} catch (FileNotFoundException e1) {
					MakeToast(txt_Error);
				}

				if (isPrefForFile(fullPath) == false || pref_checked == true) {

					Speak();
				} else {
					// When a bookmark applies, the saved screen page is shown before speech
					// starts.
					setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isPause = false;
							Speak();
						}
					}, 250); // tempo attente

				}

			}
		}

		/* -------------------- COPY --------------------------------------- */
		if (extension == EnumTypeExtension.COPY) {
			// Pasted text needs no file, so it is paged at once and the counter shows screen
			// pages.
			init_Pages(textToRead);
			if (livre.Pages.length > 0) {
				etPageNumber.setText(Integer.toString(livre.IndexPage + 1));
				tvNumberOfPage.setText("/ " + Integer.toString(livre.Pages.length));
				NumberOfPages = livre.Pages.length;
				PageEnCours = livre.IndexPage + 1;
			}

			if (isPrefForFile(fullPath) == false || pref_checked == true) {

				Speak();
			} else {

				// An index equal to the page count is moved back onto the last page.
				if (indexPage == livre.Pages.length) {
					indexPage--;
				}

				setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPause = false;
						Speak();
					}
				}, 250); // tempo attente

			}

		}

		/* -------------------- PDF --------------------------------------- */
		if (extension == EnumTypeExtension.PDF) {
			isOnCreate = true;

			// Uses the same two-stage loading as EPUB; the background task produces the reader and
			// the parser.
			if (WaitForOpen == false) {
				OAF_PDF = new OpenAsyncFilePDF();
				OAF_PDF.execute(fullPath);

				final Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (OAF_PDF != null && OAF_PDF.getStatus() != AsyncTask.Status.FINISHED) {
							OAF_PDF.cancel(true);

							do{
								OAF_PDF.cancel(true);
							}while(!OAF_PDF.isCancelled());
							OAF_PDF = null;
							MakeToast(txt_Error);
							back_action();
						}
					}
				}, 40000); // 40s to wait open file
				WaitForOpen = true;
			}

			if (OAF_PDF != null) {
				parser = OAF_PDF.getParser();
				reader = OAF_PDF.getReader();

				if (OAF_PDF.isException() == true) {
					WaitForOpen = false;
					isOnCreate = false;
					do {
						OAF_PDF.cancel(true);
					}while(!OAF_PDF.isCancelled());

					OAF_PDF = null;
					MakeToast(txt_Error);
					back_action();
				}
			}

			// Both the parser and the reader must be present before the saved PDF page is parsed.
			if (parser != null && reader != null) {
				WaitForOpen = false;
				isOnCreate = false;
				OAF_PDF = null;
				try {
					textToRead = parsePdf().replaceAll("[\n]", " ");
				} catch (Exception e1) {
					MakeToast(txt_Error);
				}

				if (isPrefForFile(fullPath) == false || pref_checked == true) {
					Speak();
				} else {
					if (indexPage == livre.Pages.length) {
						indexPage--;
					}

					setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isPause = false;
							Speak();
						}
					}, 250); // tempo attente
				}
			}
		}

		/* -------------------- TXT --------------------------------------- */
		if (extension == EnumTypeExtension.TXT) {
			try {
				// parseTxt already pages the file; the raw text, with line breaks turned into
				// spaces, is kept in textToRead.
				textToRead = parseTxt(fullPath).replaceAll("[\n]", " ");
			} catch (Exception e1) {
				MakeToast(txt_Error);
			}

			if (isPrefForFile(fullPath) == false || pref_checked == true) {
				Speak();
			} else {
				if (indexPage == livre.Pages.length) {
					indexPage--;
				}

				setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
				if (extension == EnumTypeExtension.COPY
						|| extension == EnumTypeExtension.TXT
						|| extension == EnumTypeExtension.HTML
						|| extension == EnumTypeExtension.WIKI) {
					etPageNumber.setText(Integer.toString(livre.IndexPage + 1));
				}

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPause = false;
						Speak();
					}
				}, 250); // tempo attente
			}
		}

		/* -------------------- HTML --------------------------------------- */
		if (extension == EnumTypeExtension.HTML) {
			try {
				// parseTxt already pages the extracted text itself; textToRead gets a second
				// extraction of the raw file.
				textToRead = ExtractTextFromHTML(parseTxt(fullPath));
			} catch (Exception e1) {
				MakeToast(txt_Error);
			}

			if (isPrefForFile(fullPath) == false || pref_checked == true) {
				Speak();
			} else {
				if (indexPage == livre.Pages.length) {
					indexPage--;
				}
				// A bookmarked index beyond this document's pages gives null, so reading falls
				// back to the first page.
				Page page = livre.GetPage(indexPage);
				if (page == null) {
					indexPage = 0;
					page = livre.GetPage(indexPage);
				}
				setTextViewHTML(texte_v, page.Text);
				if (extension == EnumTypeExtension.COPY
						|| extension == EnumTypeExtension.TXT
						|| extension == EnumTypeExtension.HTML
						|| extension == EnumTypeExtension.WIKI) {
					etPageNumber.setText(Integer.toString(livre.IndexPage + 1));
				}

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPause = false;
						Speak();
					}
				}, 250); // tempo attente

			}
		}

		/* -------------------- WIKI --------------------------------------- */

		if (extension == EnumTypeExtension.WIKI) {
			try {
				// WIKI text is extracted from textToRead and paged.
				textToRead = parseWIKI(textToRead);
			} catch (Exception e1) {
				MakeToast(txt_Error);
			}

			if (isPrefForFile(fullPath) == false || pref_checked == true) {
				Speak();
			} else {
				if (indexPage == livre.Pages.length) {
					indexPage--;
				}

				setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
				if (extension == EnumTypeExtension.COPY
						|| extension == EnumTypeExtension.TXT
						|| extension == EnumTypeExtension.HTML
						|| extension == EnumTypeExtension.WIKI) {
					etPageNumber.setText(Integer.toString(livre.IndexPage + 1));
				}

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPause = false;
						Speak();
					}
				}, 250); // tempo attente

			}
		}
	}

	/**
	 * Rebuilds livre from the text using the calibrated page size. It then shows either livre's
	 * current page or, while a bookmark still applies, the saved index.
	 */
	private void init_Pages(String text) {
		tv_Reading.setVisibility(View.INVISIBLE);

		livre = new Livre(text, nbr_de_caractere_par_page);
		if (isPrefForFile(fullPath) == false || pref_checked == true) {
			setTextViewHTML(texte_v, livre.GetCurrentPage().Text);
		} else {
			get_pref_indexPage();
			if (indexPage == livre.Pages.length) {
				indexPage--;
			}
			setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
			if (extension == EnumTypeExtension.COPY
					|| extension == EnumTypeExtension.TXT
					|| extension == EnumTypeExtension.HTML
					|| extension == EnumTypeExtension.WIKI) {
				etPageNumber.setText(Integer.toString(livre.IndexPage + 1));
			}
		}

	}

	/**
	 * Reads chapters starting at PageEnCours, skips any whose text is blank, and pages the first
	 * non-blank one. Example: with PageEnCours at 3 and chapter 3 empty, chapters 3 and 4 are
	 * read, the field shows 4 and PageEnCours ends at 5.
	 */
	private String parseEPUB() throws FileNotFoundException {
		String text_extracted = "";
		precedente_page = PageEnCours - 2;
		NumberOfPages = book.getChaptersData().size();
		tvNumberOfPage.setText("/ " + Integer.toString(NumberOfPages));
		// A book with no chapters shows the error once and returns to the main screen.
		if (NumberOfPages != 0) {
			boolean stop = false;
			while (text_extracted.trim().equals("") && !stop) {
				if ((PageEnCours - 1) < NumberOfPages) {
					String element = book.getChaptersData()
							.elementAt(PageEnCours - 1).toString();
					text_extracted = ExtractTextFromHTML(element);
					// Dashes are removed and ellipses are cut to a single full stop before paging.
					text_extracted = text_extracted.replace("\n", " ");
					text_extracted = text_extracted.replace(" –", "");
					text_extracted = text_extracted.replace(" – ", "");
					text_extracted = text_extracted.replace("– ", "");
					text_extracted = text_extracted.replace("–", "");
					text_extracted = text_extracted.replace("...", ".");
					text_extracted = text_extracted.replace(". . .", ".");

					etPageNumber.setText(Integer.toString(PageEnCours));
					PageEnCours++;
				} else
					stop = true;
			}
			init_Pages(text_extracted);
		} else {
			if (erreur_afficher == false) {
				MakeToast(txt_Error);
				erreur_afficher = true;
				back_action();
			}
		}
		return text_extracted;

	}

	/**
	 * Turns HTML into plain text, paragraph by paragraph, and keeps some links as anchor tags for
	 * setTextViewHTML. Only text inside p or li elements is kept.
	 */
	private String ExtractTextFromHTML(String HTML) {
		String text_extracted = "";
		// Brace pairs are collapsed over three passes and turned into anchor tags, so brace-marked
		// spans are handled like links.
		HTML = HTML.replace("{{", "{");
		HTML = HTML.replace("{{", "{");
		HTML = HTML.replace("{{", "{");
		HTML = HTML.replace("{", "<a ");
		HTML = HTML.replace("}}", "}");
		HTML = HTML.replace("}}", "}");
		HTML = HTML.replace("}}", "}");
		HTML = HTML.replace("}", "</a>");

		HTML = HTML.replace("&lt;", "<");
		HTML = HTML.replace("&gt;", ">");
		// These characters are removed from the input first because the code below uses them as
		// split markers.
		HTML = HTML.replace("§", "");
		HTML = HTML.replace("¬", "");
		HTML = HTML.replace("¯", "");
		HTML = HTML.replace("¤", "");
		HTML = HTML.replace("<ul>", "");
		HTML = HTML.replace("<li>", "<p>");
		HTML = HTML.replace("</ul>", "");
		HTML = HTML.replace("</li>", "</p>");
		HTML = HTML.replace("<p>", "¤");
		String[] p1 = HTML.split("[¤]");
		// The first segment is skipped: it holds whatever came before the first <p>.
		for (int i = 1; i < p1.length; i++) {
			// Only the text up to the paragraph's closing tag is kept.
			String txtlien = p1[i].replace("</p>", "¤").split("[¤]")[0];
			// Anchors are replaced by markers, which are not tags and so survive the tag strip
			// below.
			txtlien = txtlien.replace("<a ", "¯").replace("</a>", "¬");

			String[] tabLien = txtlien.split("[¯]");
			if (tabLien.length > 1) {
				for (int t = 1; t < tabLien.length; t++) {
					String[] lien = tabLien[t].split("[¬]");

					// The anchor content, attributes included, is split after each ; . ! or ?.
					// split drops trailing empty parts, so more than one part means the
					// punctuation is followed by more characters. Such anchors go back to real
					// tags, and the strip below removes the tags and leaves only their text.
					String[] verif = lien[0].replaceAll("[;]", ";§")
							.replaceAll("[.]", ".§")
							.replaceAll("[!]", "!§")
							.replaceAll("[?]", "?§").split("[§]");

					if (verif.length > 1) {
						txtlien = txtlien.replace("¯" + lien[0] + "¬", "<a "
								+ lien[0] + "</a>");
					}
				}
			}

			// Blank paragraphs are dropped. Each kept paragraph gets a leading space, its tags
			// stripped and its non-breaking spaces turned into spaces.
			if (!txtlien.equals(" ") && !txtlien.equals(""))
				text_extracted += " "
						+ txtlien.replaceAll("<[^>]*>", "").replace("&nbsp;",
								" ");
		}
		// Text between square brackets is dropped by keeping every other segment. Example: "a [1]
		// b" splits into "a ", "1" and " b", and becomes " a  b".
		String[] tab = text_extracted.replace("[", "¤").replace("]", "¤")
				.split("[¤]");
		if (tab.length > 1) {
			Boolean entreCrocher = false;
			text_extracted = "";
			for (int i = 0; i < tab.length; i++) {
				if (!entreCrocher) {
					entreCrocher = true;
					text_extracted += " " + tab[i];
				} else {
					entreCrocher = false;
				}
			}
		}

		// The surviving markers become anchor tags again.
		return text_extracted.replace("¯", "<a ").replace("¬", "</a>");
	}

	/**
	 * Extracts the text from the given HTML, pages it, and updates the page counter.
	 */
	private String parseWIKI(String html) throws Exception {
		String text = ExtractTextFromHTML(html);
		init_Pages(text);
		NumberOfPages = livre.Pages.length;
		tvNumberOfPage.setText("/ " + Integer.toString(NumberOfPages));
		etPageNumber.setText(Integer.toString(PageEnCours));
		PageEnCours++;
		return text;

	}

	/**
	 * Reads the whole file line by line and pages it, extracting the text first for HTML files. It
	 * returns the raw text with a newline after each line. TXT files are decoded as ISO-8859-15
	 * and all other types as UTF-8.
	 */
	private String parseTxt(String txt_path) throws Exception {
		FileInputStream objFile;

		objFile = new FileInputStream(txt_path);

		BufferedReader objBufferReader;
		InputStreamReader objReader;
		if (extension == EnumTypeExtension.TXT) {
			objReader = new InputStreamReader(objFile, "ISO-8859-15");
		} else {
			objReader = new InputStreamReader(objFile, "UTF-8");
		}
		objBufferReader = new BufferedReader(objReader);
		StringBuilder objBuffer = new StringBuilder();
		String strLine;
		while ((strLine = objBufferReader.readLine()) != null) {
			objBuffer.append(strLine);
			objBuffer.append("\n");
		}

		if (extension == EnumTypeExtension.HTML) {
			init_Pages(ExtractTextFromHTML(objBuffer.toString()));
		} else {
			init_Pages(objBuffer.toString());
		}

		// For text files the source pages are the screen pages.
		NumberOfPages = livre.Pages.length;
		tvNumberOfPage.setText("/ " + Integer.toString(NumberOfPages));
		etPageNumber.setText(Integer.toString(PageEnCours));
		PageEnCours++;
		objFile.close();

		return objBuffer.toString();
	}

	/**
	 * Extracts the text of PDF page PageEnCours, skipping pages whose text is blank, pages it into
	 * livre and leaves PageEnCours one past the page read. Example: at page 5, precedente_page
	 * becomes 4 and, if page 5 has text, PageEnCours ends at 6.
	 */
	private String parsePdf() throws Exception {
		precedente_page = PageEnCours - 1;

		TextExtractionStrategy strategy;
		String text_extracted = "";
		boolean stop = false;
		while (text_extracted.trim().equals("") && !stop) {
			NumberOfPages = reader.getNumberOfPages();
			tvNumberOfPage.setText("/ " + Integer.toString(NumberOfPages));
			if (PageEnCours <= NumberOfPages) {
				strategy = parser.processContent(PageEnCours,
						new SimpleTextExtractionStrategy());
				text_extracted = strategy.getResultantText();
				etPageNumber.setText(Integer.toString(PageEnCours));
				PageEnCours++;

			} else
				stop = true;
		}
		// If every remaining page is blank, livre is rebuilt from an empty string.
		init_Pages(text_extracted);
		return text_extracted;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * If the voice-data check did not pass, the engine's data installer is opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {

			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);

			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Once the engine is ready, installs a completion listener that chains speech. Each utterance
	 * carries an id, which is what makes the engine report its completion.
	 */
	public void onInit(int initStatus) {
		if (initStatus == TextToSpeech.ERROR) {
			Toast.makeText(this, message_error_occured_init_TTS,
					Toast.LENGTH_LONG).show();

		}

		agent.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				// The callback may arrive off the UI thread, so the work is moved onto it because
				// it touches views and livre.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isPause == false) {
							Page current_page = livre.GetCurrentPage();
							if (current_page != null
									&& current_page.NbPhrases > 0
									&& current_page.isEnd == false) {

								// Gets the next phrase of the page; an empty string means the page
								// is used up.
								String phrase = current_page.GetNextPhrase();
								if (!phrase.equals("")) {

									HashMap<String, String> myHashAlarm = new HashMap<String, String>();
									myHashAlarm.put(
											TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
											"stringId");

									// Each phrase replaces anything still queued, so only one
									// utterance is pending at a time.
									agent.speak(phrase.toLowerCase(),
											TextToSpeech.QUEUE_FLUSH,
											myHashAlarm);
								} else {
									// If more source pages remain, avance loads the next one.
									// Otherwise speech ends, the play button returns, and
									// finish_speacking tells the timer what to do next.
									if (PageEnCours <= NumberOfPages) {
										isSwap = false;
										avance(null);
									} else {
										finish_speacking = true;
										btn_play.setVisibility(View.VISIBLE);
										btn_pause.setVisibility(View.INVISIBLE);
									}
								}
							} else {
								if (PageEnCours <= NumberOfPages) {
									isSwap = false;
									avance(null);
								} else {
									finish_speacking = true;
									btn_play.setVisibility(View.VISIBLE);
									btn_pause.setVisibility(View.INVISIBLE);
								}
							}

						}
					}
				});
			}
		});
	}

	private void init_message() {
		message_error_occured_init_TTS = this
				.getString(R.string.message_error_occured_init_TTS);
		txt_Reading = this.getString(R.string.txt_Reading);
		txt_Error = this.getString(R.string.txt_Error);
		message_saving_bookmark = this
				.getString(R.string.message_saving_bookmark);
	}

	/**
	 * Selects the engine locale whose display name equals the chosen language, sets the rate, then
	 * starts playback. Example: a speechRate of 15 gives 1.5, half again the normal rate.
	 */
	private void Speak() {
		if (language != null) {
			Set<Locale> availableLanguages = this.agent.getAvailableLanguages();

			Iterator<Locale> it = availableLanguages.iterator();

			while (it.hasNext()) {
				Locale l = it.next();
				if (language.equals(l.getDisplayLanguage().toString())) {
					try {
						// A failure to set the locale is ignored and the current voice stays.
						this.agent.setLanguage(l);
					} catch (Exception e) {
					}
				}
			}
		}

		this.agent.setSpeechRate(speechRate / 10f);

		play(null);
	}

	// AVANCE - get One Page more from Book Pages
	public void avance(View v) {
		// A button press or a swipe shows the play button and leaves speech stopped; only calls
		// from the speech callback resume it.
		if (livre != null) {
			if (v != null || (v == null && actionHumaine)) {
				actionHumaine = false;
				btn_play.setVisibility(View.VISIBLE);
				btn_pause.setVisibility(View.INVISIBLE);
			}
			if (livre.Pages.length > 0) {
				// Within livre, moves to the next screen page; for the automatic call, speech
				// restarts after 250 ms.
				if (livre.isEnd == false) {
					isPause = true;
					stop_agent();
					Page p = livre.GetNextPage();
					if (p != null) {
						setTextViewHTML(texte_v, p.Text);
						if (extension == EnumTypeExtension.TXT
								|| extension == EnumTypeExtension.HTML
								|| extension == EnumTypeExtension.COPY
								|| extension == EnumTypeExtension.WIKI) {
							etPageNumber.setText(Integer
									.toString(livre.IndexPage + 1));
						}
						if (v == null && isSwap == false) {
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									isPause = false;
									Speak();
								}
							}, 250); // tempo attente

						}
					}
				} else {
					// At the end of livre, the next PDF page or EPUB chapter is parsed after 250
					// ms. It is spoken only if the pause button was showing, meaning reading was
					// running, and the move was not a swipe.
					if (PageEnCours <= NumberOfPages) {
						isPause = true;
						stop_agent();
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								textToRead = "";
								if (extension == EnumTypeExtension.EPUB) {
									try {
										textToRead = parseEPUB();
									} catch (FileNotFoundException e) {
										MakeToast(txt_Error);
									}
								}

								if (extension == EnumTypeExtension.PDF) {
									try {
										textToRead = parsePdf();
									} catch (Exception e) {
										MakeToast(txt_Error);
									}
								}

								if (textToRead.trim().equals("") == false
										&& btn_play.getVisibility() == View.INVISIBLE
										&& isSwap == false) {
									isPause = false;
									Speak();
								}
							}
						}, 250); // tempo attente
					}
				}
			}
		}

	}

	// LANGAGE Select
	public void select_language(View v) {
		// Stops reading and opens the preferences screen in a cleared task, passing the current
		// path, or the text itself for pasted text. When the ad is loaded it is shown first with a
		// one-in-eight chance (nextInt(8) returns 1 for one value of 0 to 7), and the screen opens
		// when the ad closes.
		select_language_Context = this;
		if (livre != null) {
			stop_agent();
			isPause = true;
			boolean showInterstitial = false;
			if (mInterstitialAd.isLoaded()) {
				if (rand.nextInt(8) == 1) {
					showInterstitial = true;
				} else {
					showInterstitial = false;
				}
			} else {
				showInterstitial = false;
			}

			if (showInterstitial) {
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						requestNewInterstitial();

						Intent intent = new Intent(select_language_Context,
								Pref.class);

						if (!extension.toString().equals(
								EnumTypeExtension.COPY.toString())) {
							intent.putExtra("textToRead", fullPath);
						} else {
							intent.putExtra("textToRead", textToRead);
						}

						intent.putExtra("isDev", isDev);
						intent.putExtra("extension", extension.toString());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
				});
				mInterstitialAd.show();

			} else {
				Intent intent = new Intent(this, Pref.class);

				if (!extension.toString().equals(
						EnumTypeExtension.COPY.toString())) {
					intent.putExtra("textToRead", fullPath);
				} else {
					intent.putExtra("textToRead", textToRead);
				}

				intent.putExtra("isDev", isDev);
				intent.putExtra("extension", extension.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

		}

	}

	/**
	 * True when the saved bookmark path equals the given path.
	 */
	private boolean isPrefForFile(String fullPath) {
		String fullPath_test = getDefaults("fullPath", "", this);

		return fullPath_test.equals(fullPath);

	}

	/**
	 * Restores the type, path, screen-page index and source page from the bookmark.
	 */
	private void get_pref() {
		extension = EnumTypeExtension.valueOf(getDefaults("extension",
				EnumTypeExtension.PDF.toString(), this));
		fullPath = getDefaults("fullPath", "", this);
		indexPage = Integer.parseInt(getDefaults("indexPage", "0", this));
		PageEnCours = Integer.parseInt(getDefaults("PageEnCours", "0", this));

	}

	private void get_pref_indexPage() {
		indexPage = Integer.parseInt(getDefaults("indexPage", "0", this));
	}

	/**
	 * Writes the bookmark. PageEnCours minus one is stored because the parsers leave it one past
	 * the page shown. Example: viewing PDF page 5 leaves PageEnCours at 6, so 5 is saved, and on
	 * restore parsePdf reads page 5 again.
	 */
	private void share_pref() {
		indexPage = livre.IndexPage;
		setDefaults("extension", extension.toString(), this);
		setDefaults("fullPath", fullPath, this);
		setDefaults("indexPage", String.valueOf(indexPage), this);
		setDefaults("PageEnCours", String.valueOf((PageEnCours - 1)), this);

	}

	/**
	 * Stops speech and the timer before opening the main screen in a fresh task and closing this
	 * one, so no later tick touches the finished activity.
	 */
	private void back_action() {
		stop_agent();
		isPause = true;
		timer_check_page.cancel();
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}

	// BACK TO HOME
	public void back_to_main(View v) {

		back_action();

	}

	// SAVE
	public void save(View v) {

		if (livre != null) {
			// The bookmark is written one second after the dialog appears, then the dialog is
			// closed if it is still showing.
			reading = ProgressDialog.show(this, "", message_saving_bookmark);

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					share_pref();
					if (reading != null && reading.isShowing()) {
						reading.dismiss();
					}
				}
			}, 1000); // tempo attente

		}

	}

	// KILL MY PROCESS
	public void power_off(View v) {
		// Ends the whole process after cutting speech.
		stop_agent();
		isPause = true;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// PRECEDENT
	public void back(View v) {
		// Shows the previous screen page. At the first one, text types restart from the beginning
		// through stop, while PDF moves to the previous source page and shows its last screen
		// page.
		if (livre != null) {
			btn_play.setVisibility(View.VISIBLE);
			btn_pause.setVisibility(View.INVISIBLE);
			if (livre.Pages.length > 0) {
				Page p = livre.GetPreviousPage();

				if (p != null) {
					stop_agent();
					isPause = true;

					setTextViewHTML(texte_v, p.Text);
					if (extension == EnumTypeExtension.TXT
							|| extension == EnumTypeExtension.HTML
							|| extension == EnumTypeExtension.COPY
							|| extension == EnumTypeExtension.WIKI) {
						etPageNumber
								.setText(Integer.toString(livre.IndexPage + 1));
					}
				} else {

					if (extension == EnumTypeExtension.TXT
							|| extension == EnumTypeExtension.HTML
							|| extension == EnumTypeExtension.EPUB
							|| extension == EnumTypeExtension.COPY)
						stop(null);
					else {
						if (PageEnCours <= NumberOfPages) {
							boolean stoped = false;
							isBackPage = true;
							// precedente_page points at the source page before the one just read.
							// Example: on PDF page 5 it is 4, so page 4 is parsed and its last
							// screen page shown. A PDF target below page 1 restarts the document
							// through stop.
							PageEnCours = precedente_page;

							if (extension == EnumTypeExtension.PDF
									&& PageEnCours < 1) {
								PageEnCours = 1;
								stoped = true;
								stop(null);
							}
							if (extension == EnumTypeExtension.EPUB
									&& PageEnCours < 0) {
								PageEnCours = 0;
								stoped = true;
								stop(null);
							}
							if (PageEnCours >= 0 && stoped == false) {
								isPause = true;
								stop_agent();
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										textToRead = "";
										if (extension == EnumTypeExtension.EPUB) {
											try {
												textToRead = parseEPUB();
											} catch (FileNotFoundException e) {
												MakeToast(txt_Error);
											}
										}

										if (extension == EnumTypeExtension.PDF) {
											try {
												textToRead = parsePdf();
											} catch (Exception e) {
												MakeToast(txt_Error);
											}
										}

										if (textToRead.trim().equals("") == false
												&& livre.GetEndPage() != null) {
											String text = livre.GetEndPage().Text;
											setTextViewHTML(texte_v, text);

										}

									}
								}, 250); // tempo attente
								// update
								// TextView
							}
						}
					}

				}
			}
		}
	}

	public void MakeToast(String strToast) {
		Toast.makeText(this, strToast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns a random entry from a semicolon-separated list.
	 */
	@SuppressWarnings("unused")
	private String getRandomMessage(String myMessagesCSV) {
		Random rand = new Random();
		return myMessagesCSV.split(";")[rand.nextInt(myMessagesCSV.split(";").length)];
	}

	// STOP
	public void stop(View v) {
		// Cuts speech and reloads the source from its start: PDF page 1, the first EPUB chapter,
		// or the whole text file again, which rebuilds livre at its first page.
		if (livre != null) {
			btn_play.setVisibility(View.VISIBLE);
			btn_pause.setVisibility(View.INVISIBLE);
			if (livre.Pages.length > 0) {
				isPause = true;
				stop_agent();

				PageEnCours = 1;
				if (extension == EnumTypeExtension.EPUB) {
					try {
						textToRead = parseEPUB();
					} catch (FileNotFoundException e) {
						MakeToast(txt_Error);
					}
				}

				if (extension == EnumTypeExtension.PDF) {
					try {
						textToRead = parsePdf();
					} catch (Exception e) {
						MakeToast(txt_Error);
					}
				}

				if (extension == EnumTypeExtension.TXT) {
					try {
						textToRead = parseTxt(fullPath);
					} catch (Exception e) {
						MakeToast(txt_Error);
					}
				}

				if (extension == EnumTypeExtension.HTML) {
					try {
						textToRead = ExtractTextFromHTML(parseTxt(fullPath));
					} catch (Exception e) {
						MakeToast(txt_Error);
					}

				}

				if (extension == EnumTypeExtension.WIKI) {
					try {
						textToRead = ExtractTextFromHTML(textToRead);
					} catch (Exception e) {
						MakeToast(txt_Error);
					}
				}

			}
		}
	}

	/**
	 * Every 250 ms, on the UI thread: while calibrating, grows the text by 32 characters;
	 * otherwise runs initDocument while isOnCreate is set. After loading, it shows the page
	 * controls. Once the last phrase of the last screen page has been spoken, it loads the next
	 * PDF page or EPUB chapter, or stops after 3 seconds.
	 */
	public void StartTimer() {
		timer_check_page = new Timer();
		timer_check_page.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (IsInited == false) {
							tv_Reading.setText("Init ...");
							// Example: starting from 0, after 25 ticks (about 6 seconds) the guess
							// is 800 characters. The layout listener ends the growth once the text
							// overflows 70% of the screen.
							nbr_de_caractere_par_page = nbr_de_caractere_par_page + 32;
							texte_v.setText(texte_v.getText()
									+ "________________________________");

						} else {

							if (repondue == true) {
								if (isOnCreate == true) {
									isOnCreate = false;
									tv_Reading.setText(txt_Reading);
									initDocument();
								} else {

									etPageNumber.setVisibility(View.VISIBLE);
									tvNumberOfPage.setVisibility(View.VISIBLE);
									// Once the document is showing, the bookmark has been applied
									// and must not be applied again.
									pref_checked = true;
									if (livre != null && livre.isEnd
											&& livre.GetCurrentPage().isEnd
											&& finish_speacking == true) {
										finish_speacking = false;
										if (extension != EnumTypeExtension.COPY&&extension != EnumTypeExtension.WIKI) {
											textToRead = "";
											try {


												if (extension == EnumTypeExtension.PDF) {
													textToRead = parsePdf();
												}

												if (extension == EnumTypeExtension.EPUB) {
													textToRead = parseEPUB();
												}
												// Empty text means the source has nothing further,
												// so reading restarts from the beginning after 3
												// seconds.
												if (textToRead.equals("")) {
													final Handler handler = new Handler();
													handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															stop(null);
														}
													}, 3000); // tempo attente

												} else {
													final Handler handler = new Handler();
													handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															Speak();
														}
													}, 250); // tempo attente

												}
											} catch (Exception e) {
												MakeToast(txt_Error);
											}

										} else {
											// Pasted or wiki text has no further source pages.
											final Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													stop(null);
												}
											}, 3000); // tempo attente
										}

									}

								}
							}
						}
						System.gc();
					}
				});
			}
		}, 250, 250);
		timerStarted = true;
	}

	/**
	 * Restarts the timer if pause cancelled it, then speaks the current phrase on a separate
	 * thread; the completion listener set in onInit carries on from there.
	 */
	public void start_play() {
		if (timerStarted == false)
			StartTimer();

		// Speak the text

		Thread t = new Thread() {
			@Override
			public void run() {

				if (livre.GetCurrentPage().NbPhrases > 0
						&& livre.GetCurrentPage().isEnd == false) {
					isPause = false;

					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put(
							TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							"stringId");

					String text = livre.GetCurrentPage().GetCurrentPhrase();
					String numPage = etPageNumber.getText().toString();
					// The page-number text and dashes are removed from the phrase before it is
					// spoken.
					text = text.replace(numPage, "").replaceAll("[-]", " ")
							.replaceAll("[–]", " ");
					agent.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
				}
			}
		};
		t.start();

		// The buttons swap right away, before the thread speaks.
		btn_play.setVisibility(View.INVISIBLE);
		btn_pause.setVisibility(View.VISIBLE);
	}

	// PLAY
	public void play(View v) {
		// Internal calls, with a null view, start at once. A button press may first show an
		// interstitial with a one-in-eight chance, and playback starts when it closes.
		if (livre != null) {
			if (v == null)
				start_play();
			else {
				boolean showInterstitial = false;
				if (mInterstitialAd.isLoaded()) {
					if (rand.nextInt(8) == 1) {
						showInterstitial = true;
					} else {
						showInterstitial = false;
					}
				} else {
					showInterstitial = false;
				}

				if (showInterstitial) {
					mInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							requestNewInterstitial();
							start_play();

						}
					});
					mInterstitialAd.show();

				} else {
					start_play();
				}
			}
		}
	}

	// PAUSE
	public void pause(View v) {
		// Also cancels the timer, so calibration, loading and end-of-source checks stop until
		// start_play restarts it.
		if (livre != null) {
			timerStarted = false;
			timer_check_page.cancel();
			btn_play.setVisibility(View.VISIBLE);
			btn_pause.setVisibility(View.INVISIBLE);
			isPause = true;
			stop_agent();
		}

	}

	/**
	 * Flushes the queue with a single blank utterance, which cuts the current speech. Its
	 * completion is ignored only if isPause is already true.
	 */
	private void stop_agent() {
		HashMap<String, String> myHashAlarm1 = new HashMap<String, String>();
		myHashAlarm1.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"stringId");

		agent.speak(" ", TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
	}

	public void onClick(DialogInterface arg0, int arg1) {

	}

	/**
	 * The back key is handled in onKeyDown; this empty override keeps the default back behaviour
	 * from closing the activity.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Back returns to the main screen and Menu opens the language preferences; both keys are
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back_to_main(null);

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			select_language(null);
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/*
	 * Wikipedia
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder,
			final URLSpan span) {
		// Replaces a link span with a clickable span over the same range. Only paths that begin
		// with "/" are followed. The page is loaded from Wikipedia in the language stored under
		// "iso", and when loading finishes, JavaScript passes the content of the page's html
		// element to the HTMLOUT bridge.
		JSHtml = new WikiInterface();
		JSHtml.addListener(this);
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				String link = span.getURL();
				if (link == null || !link.startsWith("/")) {
					return;
				}
				url = link;
				browser.getSettings().setJavaScriptEnabled(true);
				browser.addJavascriptInterface(JSHtml, "HTMLOUT");
				browser.setWebViewClient(new WebViewClient() {
					public void onPageFinished(WebView view, String url) {
						browser.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
				});
				String iso = getDefaults("iso", "", context);
				browser.loadUrl("https://"+iso+".wikipedia.org" + url);
				// Reading is paused and a searching dialog is shown. If the dialog is still up
				// after 10 seconds, it is closed with an error and timeout is set.
				pause(null);
				timeout = false;
				reading = ProgressDialog.show(context, "",
						getString(R.string.txt_Searching));

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (reading != null && reading.isShowing()) {
								reading.dismiss();
								MakeToast(txt_Error);
								timeout = true;
							}
						} catch (Exception e) {
						}
					}
				}, 10000); // tempo attente
			}
		};

		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Saves the fetched HTML in app-private storage, named after the decoded last path segment
	 * plus ".html", and reopens this activity on that file as an HTML document. Example:
	 * "/wiki/Paris" is saved as "Paris.html".
	 */
	@Override
	public void WikiReady() {
		if (timeout == false) {
			if (!JSHtml.html.equals("")) {
				String[] tab = url.split("[/]");
				String filename = tab[tab.length - 1];

				try {
					filename = URLDecoder.decode(filename, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				filename += ".html";

				// This is the same directory openFileOutput writes to, so its path is the file the
				// new activity opens.
				File file = new File(context.getFilesDir(), filename);

				FileOutputStream outputStream;
				try {
					outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
					outputStream.write(JSHtml.html.getBytes());
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, Lecture.class);
				intent.putExtra("textToRead", file.getAbsolutePath());
				intent.putExtra("isDev", false);
				intent.putExtra("index_Tab_Text", 0);
				intent.putExtra("extension", EnumTypeExtension.HTML.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Renders HTML into the view and turns each link into a wiki fetch through makeLinkClickable;
	 * LinkMovementMethod makes the spans respond to taps.
	 */
	protected void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setText(strBuilder);
	}

	/**
	 * Releases the speech engine and stops the timer, so no tick or speech callback runs after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (agent != null) {
			agent.stop();
			agent.shutdown();
		}
		timer_check_page.cancel();
		super.onDestroy();
	}
}
