/*
 * Routes WebView traffic. shouldInterceptRequest tests each PathHandler in the resolver's list
 * against a request's scheme, authority and path prefix. On a match it streams the asset found
 * under the rest of the path and gunzips .svgz files. shouldOverrideUrlLoading keeps https pages
 * on appassets.androidplatform.net inside the WebView and hands other http or https links to an
 * external activity.
 */
package app.web;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import app.assets.AssetFileResolver;
import app.assets.AssetSource;
import app.assets.PathHandler;
import studio.fenrebex.glyks.MainActivity;

/**
 * Serves requests matching a registered {@link PathHandler} from the app assets and opens
 * other http(s) links in an external app.
 */
public final class AssetWebViewClient extends WebViewClient {

	public final MainActivity activity;

	public final AssetFileResolver resolver;

	public AssetWebViewClient(MainActivity ctx, AssetFileResolver resolver) {
		this.activity = ctx;
		this.resolver = resolver;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		Uri url = request.getUrl();
		AssetSource handler = null;
		String prefix = null;
		for (Object entry : (List<?>) resolver.value) {
			PathHandler pathHandler = (PathHandler) entry;
			boolean isHttp = url.getScheme().equals("http");
			prefix = pathHandler.pathPrefix;
			boolean matches = !(isHttp && !pathHandler.httpAllowed)
					&& (url.getScheme().equals("http") || url.getScheme().equals("https"))
					&& url.getAuthority().equals(pathHandler.authority)
					&& url.getPath().startsWith(prefix);
			if (matches && pathHandler.handler != null) {
				handler = pathHandler.handler;
				break;
			}
		}
		if (handler == null) {
			// no registered handler matches; let the WebView load it normally
			return null;
		}
		// replaceFirst reads the prefix as a regex, and "/assets/" has no special characters. For
		// example, "/assets/img/a.png" becomes "img/a.png".
		String path = url.getPath().replaceFirst(prefix, "");
		try {
			String assetPath = path;
			// Asset names are relative, so any leading slash still left is dropped. A lone "/" is
			// kept as it is.
			if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
				assetPath = assetPath.substring(1);
			}
			InputStream stream = ((Context) handler.resolver.value).getAssets()
					.open(assetPath, AssetManager.ACCESS_STREAMING);
			if (assetPath.endsWith(".svgz")) {
				// decompress gzipped SVG assets
				stream = new GZIPInputStream(stream);
			}
			// The MIME type is guessed from the path before the slash is stripped. Only the file
			// ending matters for that guess.
			String mimeType = AssetFileResolver.guessMimeType(path);
			return new WebResourceResponse(mimeType, null, stream);
		} catch (IOException exception) {
			Log.e("WebViewAssetLoader", "Error opening asset path: " + path, exception);
			// Returning a non-null response, even one without data, stops the WebView from
			// fetching the URL itself.
			return new WebResourceResponse(null, null, null);
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		Uri url = request.getUrl();
		// Only https pages on the app-asset host count as in-app pages. An http URL to that same
		// host is treated as external.
		boolean isPage = "https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost());
		if (!isPage && ("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, url);
				activity.startActivity(i);
			} catch (Exception ignored) {
				// activity not found
			}
		}
		// True blocks navigation in the WebView for every non-page URL, including non-http
		// schemes. Of those, only http and https links are offered to another app.
		return !isPage;
	}
}
