/*
 * Receives page HTML from the WebView's JavaScript through processHTML, stores it in html, then
 * calls WikiReady on each registered listener in the order they were added.
 */
package com.RALRIRIO.readmycopy;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

class WikiInterface {

    @JavascriptInterface
    public void processHTML(String html) {
        this.html = html;
        WikiReady();
    }

    public String html ="";
    private List<WikiListener> listeners = new ArrayList<WikiListener>();

    public void addListener(WikiListener toAdd) {
        listeners.add(toAdd);
    }

    public void WikiReady() {
        // Notify everybody that may be interested.
        for (WikiListener hl : listeners)
            hl.WikiReady();
    }
}
