/*
 * Base fragment that holds an optional WebAppInterface bridge and offers a back-key hook and a
 * one-shot teardown that stops the page and releases the bridge.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show a web page through webAppInterface. The hosting activity
 * forwards a locked back key to onBackKeyPressed and calls tryDestroy before it goes away, so the
 * page is stopped and the bridge lets go of the WebView and the activity.
 */
public class FragmentWebViewLeakFree extends Fragment {
	
	/**
	 * Subclasses set this when they create their page; while it is null, both methods below do
	 * nothing.
	 */
	protected WebAppInterface webAppInterface = null;
	
	/**
	 * Passes the back key to the page as its SamaBackPress event. Does nothing while no bridge
	 * exists.
	 */
	public void onBackKeyPressed() {
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfSamaBackPress();
		}
	}
	
	/**
	 * Loads a blank page into the WebView and drops the bridge, which then holds neither the
	 * WebView nor the activity. Later calls find no bridge and do nothing.
	 */
	public void tryDestroy() {
		if (webAppInterface != null) {
			try {
				// Stop runs before destroy, so the blank page is loaded while the bridge still
				// holds its WebView.
				webAppInterface.stopWebView();
				webAppInterface.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally, so a throwing stop or destroy still leaves the fragment with
				// no bridge, and a second call cannot repeat the teardown.
				webAppInterface = null;
			}
		}
	}
}
