/*
 * Lets the user pick a text-to-speech language and a subject, loads the matching Wikipedia article
 * in a WebView, and captures the page's HTML through a JavaScript bridge. WikiInterface receives
 * that HTML and calls WikiReady on this activity. The HTML is then written to an internal file
 * whose path is passed to Lecture as an HTML document. A progress dialog and a timeout flag are
 * shared between the ten-second timer and that callback, so only the first of the two takes
 * effect. The chosen language name and its two-letter code persist in default shared preferences.
 */
package com.RALRIRIO.readmycopy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class Wiki extends Activity implements TextToSpeech.OnInitListener, WikiListener {
    private TextToSpeech agent;
    /**recherche*/
    String search;
    /**
     * Request code that ties the voice-data check started in onCreate to its result in
     * onActivityResult.
     */
    private static int MY_DATA_CHECK_CODE = 1234;
	/**Adapteur spinner*/
    private ArrayAdapter<String> adapter;
	/**Spinner des langues*/
    Spinner spLanguage;
	/**Langue par defaut*/
    private String language;
    private Context context;
	/**Message d'erreur*/
    private String txt_Error;
    private ProgressDialog reading;

    WikiInterface JSHtml;
    private WebView browser;
    /**
     * Set by the timer when no page arrives within ten seconds. WikiReady then ignores any late
     * result.
     */
    boolean timeout = false;
    // The Google Analytics object
    public static GoogleAnalytics analytics;
    // The trackers
    public static Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        browser = (WebView)findViewById(R.id.webView);
        agent = new TextToSpeech(getApplication().getApplicationContext(), this);
        context = this;
        txt_Error = getString(R.string.txt_Error);

        // ---------------------------------------------------------
        // GOOGLE ANALYTICS
        // ---------------------------------------------------------
        Wiki.analytics = GoogleAnalytics.getInstance(this);
        Wiki.analytics.setLocalDispatchPeriod(1800);
        Wiki.tracker = Wiki.analytics.newTracker(getString(R.string.ga_trackingId));
        Wiki.tracker.enableExceptionReporting(true);
        Wiki.tracker.enableAdvertisingIdCollection(true);
        Wiki.tracker.enableAutoActivityTracking(true);

        // Holds the language name saved by the previous search, or null on first use.
        language = getDefaults("languageSpoken2", null, this);
        spLanguage =  (Spinner) findViewById(R.id.spLanguage);
        spLanguage.setAdapter(adapter);

        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The result arrives in onActivityResult, which fills the spinner and closes the "Init..."
        // dialog shown below.
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        // The first engine, built on the application context, is shut down here. The one created
        // on the next line is the engine that SetItemToSpLanguage later queries.
        agent.shutdown();
        agent = new TextToSpeech(this, this);

        // This dialog stays up until onActivityResult fills the spinner.
        reading = ProgressDialog.show(this, "", "Init...");

        // ---------------------------------------------------------
        // gestion des publicités
        // ---------------------------------------------------------
        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);
    }

    @Override
	public void onInit(int status) {
	}
	
    /**
     * Fills the spinner with the sorted display names of the TTS languages, then restores the
     * saved choice or falls back to the language of the device locale.
     */
    private void SetItemToSpLanguage() {
		try {
			adapter.clear();
	        // If this call throws, the catch block rebuilds the list from
	        // Locale.getAvailableLocales instead.
	        Set<Locale> availableLanguages = agent.getAvailableLanguages();
	        ArrayList<String> listCountry = new ArrayList<String>();
	        for (Iterator<Locale> it = availableLanguages.iterator(); it.hasNext(); ) {
	            Locale l = it.next();
	            listCountry.add(l.getDisplayLanguage());		}
	        Collections.sort(listCountry);
	        for (String c:listCountry) {
				try {
		        	adapter.add(c);
		        }
		        catch (Exception ec){}
	        }
	        adapter.notifyDataSetChanged();
	        // A saved name selects its position in the list. Otherwise the name of the device's
	        // first locale is used, read from getLocales() on Android N and later and from the
	        // older locale field below that.
	        if (language!=null)spLanguage.setSelection(adapter.getPosition(language));
	        else {
				Locale locale;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locale = context.getResources().getConfiguration().getLocales().get(0);
				} else {
					locale = context.getResources().getConfiguration().locale;
				}
	        	spLanguage.setSelection(adapter.getPosition(locale.getDisplayLanguage()));
	        }
		}
		catch (Exception e) {
			// The fallback lists display country names, not language names, and keeps only locales
			// that have a country and that the engine reports as LANG_COUNTRY_AVAILABLE.
			Locale[] languages = Locale.getAvailableLocales();
			adapter.clear();
	        for (int i=0;i<languages.length;i++) {
	        	try {
		        	if (!languages[i].getDisplayCountry().equals(""))
		        	{
		        		if(agent.isLanguageAvailable(languages[i]) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {		        			
		        			adapter.add(languages[i].getDisplayCountry());        		
		        		}
		        	}    
	        	}
	        	catch(Exception ec) {
	        	}
	        }        
	        adapter.notifyDataSetChanged();
	        spLanguage.setSelection(adapter.getPosition(language));
		}
    }
    
    //activity results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any other request code is passed straight to the superclass.
        if (requestCode == MY_DATA_CHECK_CODE) {
            // Either way the spinner is filled; when the check fails, the engine's install screen
            // is opened too.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	SetItemToSpLanguage();
            	reading.dismiss();
            }
            else {
            	//missing data, install it
            	SetItemToSpLanguage();
            	reading.dismiss();
            	Intent installIntent = new Intent();
            	installIntent.setAction(
            			TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            	startActivity(installIntent);
            }
        }
        // This runs for every result, including the voice-data check.
        super.onActivityResult(requestCode,resultCode,data);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and shut down here so it does not outlive the activity.
        if (agent != null) {
            agent.stop();
            agent.shutdown();
        }
        super.onDestroy();
    }
    
    /**
     * An empty subject does nothing. Otherwise the language is saved, the capture hook is set up,
     * the page is loaded and the timeout is armed.
     */
    public void SearchWiki(View v) {
    	EditText sujet = (EditText)findViewById(R.id.editTextWiki);
    	search = sujet.getText().toString();
       	if (!search.equals("")) {
	    	setDefaults("languageSpoken2" , spLanguage.getSelectedItem().toString(),this);
    	    // JavaScript must be enabled for the injected call in onPageFinished to run. The page
    	    // reaches Java under the name "HTMLOUT".
    	    browser.getSettings().setJavaScriptEnabled(true);
    	    JSHtml = new WikiInterface();
    	    JSHtml.addListener(this);
    	    browser.addJavascriptInterface(JSHtml, "HTMLOUT");
    	    browser.setWebViewClient(new WebViewClient() {
    	       @Override
    	       public void onPageFinished(WebView view, String url) {
    	          // When a page finishes loading, its whole html innerHTML is sent to processHTML,
    	          // wrapped in head tags.
    	          browser.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    	       }
    	    });

			// Every locale is scanned with no early exit, so the last locale whose display
			// language matches the spinner text sets iso. For example, "English" matches a locale
			// such as en_US, which gives "en".
			String iso = "";
			Locale[] languages = Locale.getAvailableLocales();
			for (int i=0;i<languages.length;i++) {
				if (spLanguage.getSelectedItem().toString().equals(languages[i].getDisplayLanguage())) {
					iso = languages[i].toString().substring(0,2);
				}
			}

			setDefaults("iso",iso,this);
    	    // The first letter is upper-cased, then the text is trimmed and each space becomes an
    	    // underscore. For example, "eiffel tower" becomes "Eiffel_tower", which is the title
    	    // used in the article address.
    	    search = search.substring(0, 1).toUpperCase() + search.substring(1);
    	    search = search.trim().replaceAll("[ ]","_");
    	    browser.loadUrl("https://" + iso + ".wikipedia.org/wiki/" + search);

			// Si pas de retour après le délai : message d'erreur
			timeout=false;
			reading = ProgressDialog.show(this, "", getString(R.string.txt_Searching));
			final Handler handler = new Handler();
			// After 10000 ms, a dialog that is still showing means no HTML has arrived. The dialog
			// is closed, the error is shown, and timeout is set.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if ((reading != null) && reading.isShowing()) {
							reading.dismiss();
							MakeToast(txt_Error);
							timeout = true;
						}
					}
					catch (Exception e){}
				}
			}, 10000);
       	}
    }

  	//Toast du message d'erreur en execution
	public void MakeToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void WikiReady() {
		if (timeout == false) {
			try {
				if ((reading != null) && reading.isShowing()) reading.dismiss();
			}
			catch (Exception e){}

			// Empty HTML leaves the user on this screen, with the dialog already closed.
			if (!JSHtml.html.equals("")) {
				// Création d'un fichier html dans le répertoire interne qui contient la page wikipedia
				String filename = search + ".html";
				File file  = new File(context.getFilesDir(), filename);

				FileOutputStream outputStream;
				try {
					outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
					outputStream.write(JSHtml.html.getBytes());
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					MakeToast(txt_Error);
					// If the write fails, the user stays here and Lecture is not started.
					return;
				}

				Intent niv_activity = new Intent(context, Lecture.class);
				niv_activity.putExtra("textToRead",file.getAbsolutePath());
				niv_activity.putExtra("isDev",false);
				// Lecture gets the file path, isDev false, index 0 and the HTML extension name.
				niv_activity.putExtra("index_Tab_Text",0);
				niv_activity.putExtra("extension", EnumTypeExtension.HTML.toString());

				niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				//Lance l'activité souhaitée
				startActivity(niv_activity);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
	    // Do not call super.onBackPressed(); to prevent the user from using the back button.
	}

	@Override
	public boolean onKeyDown(int Key_Code,KeyEvent evt)
	{
		boolean traite = false;
		switch (Key_Code)
		{
			// Back is handled here and returns to Main, because onBackPressed does nothing. Menu
			// is consumed so that it has no effect.
			case KeyEvent.KEYCODE_BACK:
				back_to_main(null);
				traite = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				traite = true;
				break;
		}
		if (traite)return true;
		else return super.onKeyDown(Key_Code,evt);
	}

	public void back_to_main(View v) {
		//Intent niv_activity avec le contexte de l'action précédente et la classe
		Intent niv_activity = new Intent(this,Main.class);
		niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		//Lance l'activité souhaitée
		startActivity(niv_activity);
		finish();
	}

  	/**
  	 * Stockage variables
  	 */
  	public static void setDefaults(String stockage, String value, Context contexte) {
  		SharedPreferences prefs = PreferenceManager.
  				getDefaultSharedPreferences(contexte);
  		SharedPreferences.Editor edt = prefs.edit();
  		edt.putString(stockage, value);
  		// commit() writes synchronously, so the value is stored before the next line runs.
  		edt.commit();
  	}

  	/**
  	 * Récupération des variables stockés
  	 */
  	public static String getDefaults(String stockage, String DefaultString, Context contexte) {
  		SharedPreferences prefs = PreferenceManager.
  				getDefaultSharedPreferences(contexte);
  		// DefaultString is returned when the key has never been stored.
  		return prefs.getString(stockage, DefaultString);
  	}
}
