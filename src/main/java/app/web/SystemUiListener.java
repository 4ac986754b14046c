/*
 * Calls the activity's hideSystemUi on every system UI visibility change, whatever the new
 * visibility value is.
 */
package app.web;

import android.view.View;

import studio.fenrebex.glyks.MainActivity;

/**
 * @noinspection ClassCanBeRecord
 */
public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {

	public final MainActivity activity;

	public SystemUiListener(MainActivity ctx) {
		this.activity = ctx;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		activity.hideSystemUi();
	}
}
