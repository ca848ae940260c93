package com.RALRIRIO.readmycopy;

import java.util.ArrayList;
import java.util.List;

/**
 * A text cut into pages of about nbr_de_caractere_par_page characters, each cut at white space
 * outside the tags, so that a link stays whole. IndexPage is the current page, 0-based.
 */
public class Livre {
	public Page[] Pages;
	public int IndexPage = 0;
	public boolean isEnd = false;

	public Livre(String text, int nbr_de_caractere_par_page) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean inTag = false;
		for (char c : text.toCharArray()) {
			if (c == '<') inTag = true;
			if (c == '>') inTag = false;
			if (Character.isWhitespace(c) && !inTag) {
				if (word.length() > 0) words.add(word.toString());
				word.setLength(0);
			} else {
				word.append(c);
			}
		}
		if (word.length() > 0) words.add(word.toString());

		// A word longer than a page makes a page of its own.
		List<Page> pages = new ArrayList<Page>();
		StringBuilder page = new StringBuilder();
		for (String w : words) {
			if (page.length() > 0 && page.length() + 1 + w.length() > nbr_de_caractere_par_page) {
				pages.add(new Page(page.toString()));
				page.setLength(0);
			}
			if (page.length() > 0) page.append(' ');
			page.append(w);
		}
		if (page.length() > 0 || pages.isEmpty()) pages.add(new Page(page.toString()));
		Pages = pages.toArray(new Page[0]);
		isEnd = Pages.length == 1;
	}

	public Page GetCurrentPage() {
		isEnd = IndexPage == Pages.length - 1;
		return Pages[IndexPage];
	}

	public Page GetPage(int i) {
		if (i < 0 || i >= Pages.length) return null;
		IndexPage = i;
		Pages[i].Restart();
		return GetCurrentPage();
	}

	public Page GetNextPage() {
		return GetPage(IndexPage + 1);
	}

	public Page GetPreviousPage() {
		return GetPage(IndexPage - 1);
	}

	public Page GetEndPage() {
		return GetPage(Pages.length - 1);
	}
}
