package app.web;

import android.webkit.ValueCallback;

import studio.fenrebex.glyks.MainActivity;

/**
 * Moves the task to the back unless the page script returned "true".
 *
 * @noinspection ClassCanBeRecord
 */
public final class ExitCallback implements ValueCallback<String> {
	public final MainActivity activity;

	public ExitCallback(MainActivity ctx) {
		this.activity = ctx;
	}

	@Override
	public final void onReceiveValue(String defaultPrevented) {
		// Only the exact string "true" keeps the task in front; null or anything else backgrounds
		// it.
		if (!"true".equals(defaultPrevented)) {
			activity.moveTaskToBack(true);
		}
	}
}
