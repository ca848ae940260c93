/*
 * Collects a filename, a storage choice and an upper-cased file extension from a form and hands
 * them to the Main activity through Intent extras, or returns to Main with nothing. Either button
 * sometimes shows a full-screen interstitial ad first. When it does, navigation moves into the
 * ad's close callback, so Main starts only after the ad is dismissed. Analytics tracking, a banner
 * ad and the preloaded interstitial are set up in onCreate. Each exit clears the task and finishes
 * this activity, which leaves Main as the only screen.
 */
package com.RALRIRIO.readmycopy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Map;
import java.util.Random;

public class SearchEngine extends Activity {
    // The Google Analytics object
    public static GoogleAnalytics analytics;
    // The trackers
    public static Tracker tracker;
    // Interstitial Ad
    private InterstitialAd mInterstitialAd;

    private boolean isDev;

    /**
     * These are copied from the form in Search so that the ad-close callback can read them after
     * show() has returned.
     */
    String filename;
    String extension;
    boolean isInternal;

    /**
     * These hold this activity so that the anonymous AdListener callbacks can build their Intents
     * from it.
     */
    private Context Search_Context;
    private Context back_to_main_Context;

    /**
     * Decides whether a loaded interstitial is shown; see the one-in-eight check in the click
     * handlers.
     */
    private Random rand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Récupération paramètres envoyés par l'intent
        Bundle extras = getIntent().getExtras();
        isDev = extras.getBoolean("isDev");

        // ---------------------------------------------------------
        // GOOGLE ANALYTICS
        // ---------------------------------------------------------
        SearchEngine.analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds: queued hits are sent every 1800 s, which is 30 minutes.
        SearchEngine.analytics.setLocalDispatchPeriod(1800);
        SearchEngine.tracker = SearchEngine.analytics.newTracker(getString(R.string.ga_trackingId));
        SearchEngine.tracker.enableExceptionReporting(true);
        SearchEngine.tracker.enableAdvertisingIdCollection(true);
        SearchEngine.tracker.enableAutoActivityTracking(true);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.intersticial_ad_unit_id));
        // The interstitial is requested at creation, so an ad may already be loaded when a button
        // is pressed. isLoaded() stays false until loading completes, and until then no ad is
        // shown.
        requestNewInterstitial();

        rand = new Random();

        Map<String,File> externalLocations = ExternalStorage.getAllStorageLocations();
        File sdCard = externalLocations.get("sdCard");
        File externalSdCard = externalLocations.get("externalSdCard");
        // Both storage radio buttons start disabled. They are enabled only when the returned map
        // has non-null entries under both "sdCard" and "externalSdCard", so the internal/external
        // choice is offered only when both locations exist.
        findViewById(R.id.rBExternal).setEnabled(false);
        findViewById(R.id.rBInternal).setEnabled(false);
        if (sdCard != null && externalSdCard != null) {
            findViewById(R.id.rBExternal).setEnabled(true);
            findViewById(R.id.rBInternal).setEnabled(true);
        }

        // ---------------------------------------------------------
        // gestion des publicités
        // ---------------------------------------------------------
        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

        AdView adView = (AdView) this.findViewById(R.id.adView);
        // Requests from the emulator get test banners. The interstitial request below has no such
        // test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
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
     * Returns to Main without any search extras, possibly after an interstitial.
     */
    public void back_to_main(View v) {
        back_to_main_Context = this;
        boolean bAd=false;
        // nextInt(8) yields 0 to 7, so a loaded ad is shown when the value is 1, a chance of one
        // in eight. An ad that is not loaded is never shown.
        if (mInterstitialAd.isLoaded() && rand.nextInt(8) == 1)bAd=true;
        if (bAd) {
            // The listener is replaced on every click. It reloads the next interstitial before
            // navigating, so a later click can show an ad again.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    requestNewInterstitial();
                    //Intent niv_activity avec le contexte de l'action précédente et la classe
                    Intent niv_activity = new Intent(back_to_main_Context,Main.class);
                    // NEW_TASK with CLEAR_TASK removes every activity in the task, so Main becomes
                    // its root. finish() also closes this screen.
                    niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    //Lance l'activité souhaitée
                    startActivity(niv_activity);
                    finish();
                }
            });
            mInterstitialAd.show();
        }else {
            //Intent niv_activity avec le contexte de l'action précédente et la classe
            Intent niv_activity = new Intent(this,Main.class);
            niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //Lance l'activité souhaitée
            startActivity(niv_activity);
            finish();
        }
    }

    /**
     * Reads the form into fields and sends it to Main, either at once or after an interstitial
     * closes.
     */
    public void Search(View v) {
        //Intent niv_activity avec le contexte de l'action précédente et la classe
        Search_Context = this;

        TextView txt = (TextView)findViewById(R.id.editTextFilename);
        filename = txt.getText().toString();
        RadioButton rb1 = (RadioButton)findViewById(R.id.rBInternal);
        // Only the internal button is read, so "external" and "neither checked" both give false.
        isInternal = rb1.isChecked();
        Spinner sp = (Spinner)findViewById(R.id.spinnerExtension);
        // The spinner text is upper-cased, so for example "pdf" is sent as "PDF".
        extension = sp.getSelectedItem().toString().toUpperCase();

        boolean bAd=false;
        if (mInterstitialAd.isLoaded() && rand.nextInt(8) == 1)bAd=true;
        if (bAd) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    requestNewInterstitial();

                    Intent niv_activity = new Intent(Search_Context,Main.class);
                    // Main receives the same three extras, "filename", "isInternal" and
                    // "extension", in both branches.
                    niv_activity.putExtra("filename",filename);
                    niv_activity.putExtra("isInternal",isInternal);
                    niv_activity.putExtra("extension",extension);

                    niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    //Lance l'activité souhaitée
                    startActivity(niv_activity);
                    finish();
                }
            });
            mInterstitialAd.show();
        }
        else {
            Intent niv_activity = new Intent(this,Main.class);
            niv_activity.putExtra("filename",filename);
            niv_activity.putExtra("isInternal",isInternal);
            niv_activity.putExtra("extension",extension);

            niv_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //Lance l'activité souhaitée
            startActivity(niv_activity);
            finish();
        }
    }
}
