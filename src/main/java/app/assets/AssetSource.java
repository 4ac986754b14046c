/*
 * Holds one AssetFileResolver constructed from the Context passed to its constructor.
 */
package app.assets;

import android.content.Context;

public final class AssetSource {

	public final AssetFileResolver resolver;

	public AssetSource(Context context) {
		resolver = new AssetFileResolver(context);
	}
}
