package app.web;

import android.view.View;

/**
 * disables the select-all, copy, cut, paste menu item
 */
public final class LongClickConsumer implements View.OnLongClickListener {

	/**
	 * Applies to every long click on the view, not only on selected text.
	 */
	@Override
	public final boolean onLongClick(View v) {
		return true; // consume the long click so no context menu appears
	}
}
