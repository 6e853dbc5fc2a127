/*
 * Steps through the helpPages string array, with mPage as the index of the page shown. Each Next
 * click advances and redraws. On the last page the button reads done, and the next click finishes
 * the activity instead of advancing.
 */
package com.normera.handsfreeanswer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The help tour of the first run: one page at a time, and Next closes the screen after the last.
 */
public class HelpScreenSlideActivity extends Activity {
	String[] mPages;
	int mPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		mPages = getResources().getStringArray(R.array.helpPages);
		showPage();
	}

	public void onNextClicked(View view) {
		if (mPage == mPages.length - 1) {
			finish();
		} else {
			mPage++;
			showPage();
		}
	}

	private void showPage() {
		((TextView) findViewById(R.id.textViewHelpPage)).setText(mPages[mPage]);
		// The label changes only on reaching the last page, so a one-page array shows done from
		// the start.
		if (mPage == mPages.length - 1) {
			((Button) findViewById(R.id.buttonHelpNext)).setText(R.string.done);
		}
	}
}
