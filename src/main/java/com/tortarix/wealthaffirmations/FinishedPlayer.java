/*
 * Shows the finished layout as a plain screen once playback ends or is stopped; it reads no intent
 * extras and keeps no state.
 */
package com.tortarix.wealthaffirmations;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown when the player has finished or was stopped.
 */
public class FinishedPlayer extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finished);
	}
}
