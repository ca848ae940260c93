package com.RALRIRIO.readmycopy;

/**
 * Callback that WikiInterface calls on each listener once page HTML arrives.
 */
interface WikiListener {
    void WikiReady();
}
