package com.RALRIRIO.readmycopy;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Livre: its text as shown, and its phrases to speak, cut after each : ; . ! ?
 * as Main.Speak cuts them.
 */
public class Page {
	public String Text;
	public int NbPhrases;
	public boolean isEnd = false;
	private String[] phrases;
	private int indexPhrase = 0;

	public Page(String text) {
		Text = text;
		List<String> list = new ArrayList<String>();
		for (String phrase : text.replaceAll("<[^>]*>", "").split("(?<=[:;.!?])")) {
			if (!phrase.trim().equals("")) list.add(phrase);
		}
		phrases = list.toArray(new String[0]);
		NbPhrases = phrases.length;
	}

	public String GetCurrentPhrase() {
		return indexPhrase < NbPhrases ? phrases[indexPhrase] : "";
	}

	public String GetNextPhrase() {
		if (indexPhrase < NbPhrases) indexPhrase++;
		isEnd = indexPhrase >= NbPhrases;
		return GetCurrentPhrase();
	}

	/** Reads the page again from its first phrase. */
	void Restart() {
		indexPhrase = 0;
		isEnd = false;
	}
}
