package com.RALRIRIO.readmycopy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Settings of the speech: the spoken language, among the engine's, and the speech rate in tenths.
 * Both are read by Lecture ("languageSpoken2", "speechRate2"), on the document it was reading.
 */
public class Pref extends Activity implements TextToSpeech.OnInitListener {
	private TextToSpeech agent;
	private ArrayAdapter<String> adapter;
	Spinner spLanguage;
	EditText etSpeechRate;
	private String textToRead;
	private boolean isDev;
	private String extension;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref);

		Bundle extras = getIntent().getExtras();
		textToRead = extras.getString("textToRead");
		isDev = extras.getBoolean("isDev");
		extension = extras.getString("extension");

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spLanguage = (Spinner) findViewById(R.id.spLanguagePref);
		spLanguage.setAdapter(adapter);
		etSpeechRate = (EditText) findViewById(R.id.etSpeechRate);
		etSpeechRate.setText(Lecture.getDefaults("speechRate2", "10", this));

		agent = new TextToSpeech(this, this);
	}

	/**
	 * Lists the display names of the engine's languages, sorted, and selects the saved one.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Set<Locale> availableLanguages = agent.getAvailableLanguages();
			Set<String> names = new TreeSet<String>();
			for (Locale l : availableLanguages) {
				names.add(l.getDisplayLanguage());
			}
			adapter.addAll(names);
			adapter.notifyDataSetChanged();
			String language = Lecture.getDefaults("languageSpoken2", null, this);
			if (language != null) spLanguage.setSelection(adapter.getPosition(language));
		}
	}

	// SAVE
	public void save(View v) {
		if (spLanguage.getSelectedItem() != null) {
			Lecture.setDefaults("languageSpoken2", spLanguage.getSelectedItem().toString(), this);
		}
		if (!etSpeechRate.getText().toString().equals("")) {
			Lecture.setDefaults("speechRate2", etSpeechRate.getText().toString(), this);
		}
		back_to_lecture();
	}

	private void back_to_lecture() {
		Intent intent = new Intent(this, Lecture.class);
		intent.putExtra("textToRead", textToRead);
		intent.putExtra("isDev", isDev);
		intent.putExtra("extension", extension);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Left empty so that the back key is handled only by onKeyDown, which returns to Lecture
	 * without saving.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back_to_lecture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		agent.shutdown();
		super.onDestroy();
	}
}
