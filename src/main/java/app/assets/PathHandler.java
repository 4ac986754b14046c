/*
 * Holds one route that AssetWebViewClient matches requests against: a fixed authority, the
 * "/assets/" path prefix, no plain http, and the AssetSource that serves matches.
 */
package app.assets;

public final class PathHandler {
	public final boolean httpAllowed;
	public final String pathPrefix;
	public final AssetSource handler;
	public final String authority;

	public PathHandler(AssetSource handler) {
		if (!"/assets/".startsWith("/")) {
			throw new IllegalArgumentException("Path should start with a slash '/'.");
		}
		this.authority = "appassets.androidplatform.net";
		this.pathPrefix = "/assets/";
		this.httpAllowed = false;
		this.handler = handler;
	}

}
