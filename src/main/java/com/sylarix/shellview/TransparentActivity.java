/*
 * Runs the shell without background or downloads, swaps in the resume button image, and ends
 * itself whenever paused.
 */
package com.sylarix.shellview;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

public class TransparentActivity extends MainActivity {
	@Override
	protected boolean transparentShell() { return true; }
	
	/**
	 * Equals 12, since RESULT_FIRST_USER is 1.
	 */
	public static final int RESULT_PAUSE = Activity.RESULT_FIRST_USER + 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView button = (ImageView)findViewById(R.id.sv_button);
		button.setImageResource(R.drawable.sv_resume_button);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any pause, not only a user action, finishes the activity with RESULT_PAUSE.
		setResult(RESULT_PAUSE);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_BYUSER, as the button does, and returns true so MainActivity's
		// handler does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SvTimer.clearHideTime();
			finishByUser();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
