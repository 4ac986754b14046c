/*
 * Pairs a single untyped value with a static helper that turns a file name into a MIME type, using
 * the JDK's name-based guess.
 */
package app.assets;

import java.net.URLConnection;

/**
 * Holds what assets are resolved through: the Context whose assets are opened, or the list of
 * {@link PathHandler}s that requests are matched against.
 */
public final class AssetFileResolver {

	/**
	 * Untyped, so every reader must cast it to whatever was stored.
	 */
	public final Object value;

	public AssetFileResolver(Object value) {
		this.value = value;
	}

	/**
	 * Guesses the MIME type from the file name, or text/plain for a name it does not know.
	 */
	public static String guessMimeType(String path) {
		String mimeType = URLConnection.guessContentTypeFromName(path);
		// A name the JDK table does not recognise gets text/plain.
		return mimeType == null ? "text/plain" : mimeType;
	}
}
