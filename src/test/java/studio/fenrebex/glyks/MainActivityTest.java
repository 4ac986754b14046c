/*
 * Robolectric tests that start MainActivity and check, through Robolectric shadows, the WebView it
 * builds and the window it configures. Each test drives the same ActivityController, so lifecycle
 * calls act on the activity that start() returned. The tests check how game files are served from
 * the assets, how links outside the game are handled, how saves round-trip, how back presses and
 * lifecycle events reach the page as JavaScript events, that system bars stay hidden, and how the
 * display mode is chosen. Fake requests are built as dynamic proxies, and fake display modes are
 * built at the current resolution.
 */
package studio.fenrebex.glyks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import app.web.AssetWebViewClient;
import app.web.SaveGameBridge;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
	/**
	 * The page the activity loads, and the request the asset client must answer from
	 * game/index.html.
	 */
	private static final String PAGE = "https://appassets.androidplatform.net/assets/game/index.html";
	/**
	 * The immersive-sticky flag set that the decor view must carry again after every trigger that
	 * re-hides the bars.
	 */
	@SuppressWarnings("deprecation")
	private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * A field rather than a local, so a test can later pause, stop, destroy or reconfigure the
	 * same activity.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	private MainActivity start() {
		// setup() runs create, start and resume, so the first resume callbacks have already
		// happened when a test begins.
		return controller.setup().get();
	}

	private static WebResourceRequest request(String url) {
		// Every method called on the proxy returns Uri.parse(url), so getUrl() yields the given
		// address.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void startBuildsTheWebViewAndLoadsThePage() {
		MainActivity activity = start();
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("GlyksAndroid") instanceof SaveGameBridge);
		assertTrue(web.getWebViewClient() instanceof AssetWebViewClient);
		WebSettings settings = activity.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
		assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() || settings.supportZoom());
		// The suffix is appended to the default user agent, so only the end of the string is
		// fixed.
		assertTrue(settings.getUserAgentString().endsWith(" GlyksTablet/0.6.0"));
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);
		// The bars are already hidden once setup() returns, before any focus or visibility event.
		assertEquals(HIDDEN_BARS, activity.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void gameFilesAreServedFromTheAssets() throws Exception {
		MainActivity activity = start();
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(PAGE));
		assertEquals("text/html", page.getMimeType());
		try (var expected = activity.getAssets().open("game/index.html")) {
			assertArrayEquals(expected.readAllBytes(), page.getData().readAllBytes());
		}
		// A missing asset still gets a response with null MIME type and data, unlike a null
		// return, which leaves the request to the network.
		WebResourceResponse missing = client.shouldInterceptRequest(activity.webView,
				request("https://appassets.androidplatform.net/assets/game/missing.png"));
		assertNull(missing.getMimeType());
		assertNull(missing.getData());
		// A null return is expected for the http scheme, another host, or a path outside /assets/.
		assertNull(client.shouldInterceptRequest(activity.webView,
				request("http://appassets.androidplatform.net/assets/game/index.html")));
		assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.com/assets/game/index.html")));
		assertNull(client.shouldInterceptRequest(activity.webView,
				request("https://appassets.androidplatform.net/other/index.html")));
	}

	@Test
	public void linksOutsideTheGameOpenInAnotherApp() {
		MainActivity activity = start();
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		// Returning false lets the WebView keep the game's own page in-app.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(PAGE)));
		// Returning true means the client handled the link itself, here by starting an ACTION_VIEW
		// intent for it.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/news")));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://example.com/news"), opened.getData());
		// A mailto link is also consumed, but no activity is started for it.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:someone@example.com")));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void saveIsWrittenThroughATempFileAndLoadedBack() throws Exception {
		MainActivity activity = start();
		SaveGameBridge bridge = (SaveGameBridge) shadowOf(activity.webView).getJavascriptInterface("GlyksAndroid");
		// Nothing is saved yet, so this returns null.
		assertNull(bridge.loadGame());
		bridge.saveGame("{\"level\":3}");
		File save = new File(activity.getFilesDir(), "glyks-save.json");
		assertEquals("{\"level\":3}", new String(Files.readAllBytes(save.toPath()), "UTF-8"));
		// The temp file must be gone after the save, so the data reached glyks-save.json and no
		// temp file is left behind.
		assertFalse(new File(activity.getFilesDir(), "glyks-save.tmp").exists());
		// A null save leaves the earlier save as it was.
		bridge.saveGame(null);
		assertEquals("{\"level\":3}", bridge.loadGame());
		assertEquals("android-tablet", bridge.platform());
		assertEquals("0.6.0", bridge.version());
	}

	@Test
	public void backAsksThePageAndMovesTheTaskBackUnlessItAnswersTrue() {
		MainActivity activity = start();
		ShadowWebView web = shadowOf(activity.webView);
		activity.onBackPressed();
		assertTrue(web.getLastEvaluatedJavascript().contains("new Event('glyks:native-back',{cancelable:true})"));
		// The same callback gets both answers: "true" means the page handled back, so the task
		// stays.
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		// Any other answer, here "false", moves the task to the back.
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void backAfterDestroyMovesTheTaskBackAtOnce() {
		MainActivity activity = start();
		controller.pause().stop().destroy();
		// With the WebView destroyed there is no page to ask, so the task goes back at once.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void lifecycleReachesThePageAndTheWebView() {
		MainActivity activity = start();
		ShadowWebView web = shadowOf(activity.webView);
		assertTrue(web.wasOnResumeCalled());
		assertTrue(web.getLastEvaluatedJavascript().contains("'glyks:native-lifecycle',{detail:{state:'resume'}}"));
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		assertTrue(web.getLastEvaluatedJavascript().contains("{state:'pause'}"));
		controller.resume();
		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width is made larger than height so the rotated configuration agrees with its landscape
		// orientation.
		rotated.screenWidthDp = rotated.screenHeightDp + 100;
		// The same instance returning shows the change was handled in place, so the page gets a
		// 'configuration' event and the activity is not recreated.
		assertSame(activity, controller.configurationChange(rotated).get());
		assertTrue(web.getLastEvaluatedJavascript().contains("{state:'configuration'}"));
		controller.pause().stop().destroy();
		// Destroy removes the JavaScript bridge before the WebView is destroyed.
		assertNull(web.getJavascriptInterface("GlyksAndroid"));
		assertTrue(web.wasDestroyCalled());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void systemBarsStayHidden() {
		MainActivity activity = start();
		View decor = activity.getWindow().getDecorView();
		// Each block clears the flags, then fires one trigger: a visibility change, focus gain,
		// pause and resume, or a configuration change.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		controller.pause().resume();
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
	}

	/**
	 * Modes get ids 1..n in the order of the given rates, and all share the current physical size.
	 */
	private static Display.Mode[] modesAtCurrentResolution(float... rates) {
		Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
		Display.Mode[] modes = new Display.Mode[rates.length + 1];
		for (int i = 0; i < rates.length; i++)
			modes[i] = new Display.Mode(i + 1, current.getPhysicalWidth(), current.getPhysicalHeight(), rates[i]);
		// the same rate as the target at another resolution is never chosen
		modes[rates.length] = new Display.Mode(99, current.getPhysicalWidth() * 2, current.getPhysicalHeight() * 2, 120f);
		return modes;
	}

	@Test
	public void windowPrefersTheFastestModeUpToTheTarget() {
		// Ids 1 to 4 carry 60, 90, 120.3 and 144 Hz. The expected id 3 shows that 120.3 is still
		// within the target and 144 is not. Mode 99 at 120 Hz is passed over because its
		// resolution differs.
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modesAtCurrentResolution(60f, 90f, 120.3f, 144f));
		assertEquals(3, start().getWindow().getAttributes().preferredDisplayModeId);
	}

	@Test
	public void onlyFasterModesLeaveThePreferenceAlone() {
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modesAtCurrentResolution(144f, 165f));
		// Both rates are above the target, so preferredDisplayModeId keeps its default of 0.
		assertEquals(0, start().getWindow().getAttributes().preferredDisplayModeId);
	}

	@Test
	public void longClickOnTheWebViewIsConsumed() {
		MainActivity activity = start();
		// Returning true consumes the long click, so the WebView's own long-press handling does
		// not run.
		assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
	}
}
