/*
 * Builds the about screen in code as one TextView, filling the about_text format with the app name
 * and the version that HandsFreeApplication reports, with no layout file involved.
 */
package com.normera.handsfreeanswer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class HandsFreeAnswerAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView mAbout = new TextView(this);
		mAbout.setText(getString(R.string.about_text, getString(R.string.app_name), HandsFreeApplication.getVersionName()));
		setContentView(mAbout);
	}
}
