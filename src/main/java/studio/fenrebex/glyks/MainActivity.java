/*
 * Hosts a full-screen WebView that loads a page served through an asset resolver, and keeps the
 * screen awake, immersive and at a chosen refresh rate. onCreate builds the resolver from path
 * handlers, configures the WebView, attaches a JavaScript bridge and a custom WebViewClient, then
 * loads the page. The lifecycle callbacks forward resume, pause and configuration changes into the
 * page as window events. The back key is first offered to the page as a cancelable event, and the
 * outcome goes to ExitCallback. The webView field is shared state: it is null before onCreate and
 * after onDestroy, and each method that touches it checks for that.
 */
package studio.fenrebex.glyks;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.assets.AssetFileResolver;
import app.assets.AssetSource;
import app.assets.PathHandler;
import app.display.DisplayUtils;
import app.pairs.ValuePair;
import app.web.AssetWebViewClient;
import app.web.ExitCallback;
import app.web.LongClickConsumer;
import app.web.SaveGameBridge;
import app.web.SystemUiListener;

import java.util.ArrayList;

public final class MainActivity extends Activity
{
    public WebView webView;
    /**
     * Upper bound in hertz, passed to setPreferredRefreshRate on create, resume and configuration
     * change.
     */
    public final int targetRefreshRate = 120;

    // Immersive sticky fullscreen with a stable layout behind the hidden system bars.
    @SuppressWarnings("deprecation")
    private static final int DEFAULT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // Only on Android 9 (API 28) and up, the attributes are fetched, changed by DisplayUtils
        // and written back, since editing the attributes object alone does not reach the window.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            final var windowLayoutParams = getWindow().getAttributes();
            DisplayUtils.enableShortEdgesCutoutMode( windowLayoutParams );
            getWindow().setAttributes( windowLayoutParams );
        }
        hideSystemUi();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener( new SystemUiListener( this ) );

        // Each pair's second element, the asset source, is wrapped in a PathHandler, so the
        // resolver is built from a list holding one handler.
        final var pathHandlerPairs = new ArrayList<ValuePair<String, AssetSource>>();
        pathHandlerPairs.add( new ValuePair<>( new AssetSource( this ) ) );

        final var pathHandlers = new ArrayList<PathHandler>();
        for ( final var p : pathHandlerPairs )
            pathHandlers.add( new PathHandler( p.second ) );
        final var assetLoader = new AssetFileResolver( pathHandlers );
        webView = new WebView( this );
        webView.setBackgroundColor( 0xff020304 );
        webView.setOverScrollMode( View.OVER_SCROLL_NEVER );
        webView.setLongClickable( false );
        webView.setOnLongClickListener( new LongClickConsumer() );
        webView.setHapticFeedbackEnabled( false );
        // Page script reaches the bridge under this name, and onDestroy removes it by the same
        // name, so the two strings must change together.
        webView.addJavascriptInterface( new SaveGameBridge( this ), "GlyksAndroid" );
        final var settings = webView.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setDomStorageEnabled( true );
        settings.setDatabaseEnabled( false );
        settings.setAllowContentAccess( false );
        settings.setAllowFileAccess( false );
        settings.setAllowFileAccessFromFileURLs( false );
        settings.setAllowUniversalAccessFromFileURLs( false );
        settings.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
        settings.setMediaPlaybackRequiresUserGesture( false );
        settings.setSupportZoom( false );
        settings.setBuiltInZoomControls( false );
        settings.setDisplayZoomControls( false );
        settings.setLoadWithOverviewMode( true );
        settings.setUseWideViewPort( true );
        settings.setUserAgentString( settings.getUserAgentString() + " GlyksTablet/0.6.0" );
        settings.setSafeBrowsingEnabled( true );
        webView.setWebChromeClient( new WebChromeClient() );
        webView.setWebViewClient( new AssetWebViewClient( this, assetLoader ) );
        setContentView( webView );
        // Loaded last, after every setting, client and bridge is in place, so the first navigation
        // already goes through AssetWebViewClient.
        webView.loadUrl( "https://appassets.androidplatform.net/assets/game/index.html" );
        setPreferredRefreshRate( targetRefreshRate );
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // The WebView is resumed before the resume event is sent, while onPause sends its event
        // before pausing, so the page gets each event while the WebView is not paused.
        if ( webView != null )
            webView.onResume();
        hideSystemUi();
        setPreferredRefreshRate( targetRefreshRate );
        dispatchLifecycleEvent( "resume" );
    }

    @Override
    public final void onPause()
    {
        dispatchLifecycleEvent( "pause" );
        if ( webView != null )
            webView.onPause();
        super.onPause();
    }

    @Override
    public final void onDestroy()
    {
        if ( webView != null )
        {
            // Clearing the field makes later callbacks take their null branches instead of
            // touching a destroyed WebView.
            webView.removeJavascriptInterface( "GlyksAndroid" );
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        if ( hasFocus )
            hideSystemUi();
    }

    @Override
    public final void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        hideSystemUi();
        setPreferredRefreshRate( targetRefreshRate );
        dispatchLifecycleEvent( "configuration" );
    }

    @Override
    public final void onBackPressed()
    {
        // With no page to ask, the task is sent to the background instead of finishing the
        // activity.
        if ( webView == null )
        {
            moveTaskToBack( true );
            return;
        }
        // The page may call preventDefault on the cancelable event, and the script returns
        // defaultPrevented, which reaches ExitCallback as the result string.
        webView.evaluateJavascript(
            "(()=>{const e=new Event('glyks:native-back',{cancelable:true});window.dispatchEvent(e);return e.defaultPrevented})()",
            new ExitCallback( this ) );
    }

    public final void dispatchLifecycleEvent( final String state )
    {
        if ( webView == null )
            return;
        // The state text is placed inside a quoted script literal, and callers in this class pass
        // only resume, pause or configuration. No result is needed, so the callback is null.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('glyks:native-lifecycle',{detail:{state:'" + state + "'}}))",
            null );
    }

    @SuppressWarnings( "deprecation" )
    public final void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility( DEFAULT_FLAGS );
    }

    // Picks the fastest mode at the current resolution that does not exceed the target rate.
    @SuppressWarnings( "deprecation" )
    public final void setPreferredRefreshRate( final int targetRate )
    {
        // The activity's getDisplay exists from API 30, and older versions use the window
        // manager's default display.
        final var display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay();
        if ( display == null )
            return;
        final var currentMode = display.getMode();
        final var supportedModes = display.getSupportedModes();
        Display.Mode selectedMode = null;
        for ( final var mode : supportedModes )
        {
            // Only modes at the current physical resolution qualify, so the chosen mode never
            // changes resolution.
            final var sameResolution = mode.getPhysicalWidth() == currentMode.getPhysicalWidth() &&
                mode.getPhysicalHeight() == currentMode.getPhysicalHeight();
            // The half-hertz slack admits rates reported slightly above a whole number. With
            // target 120 and same-size modes of 60, 90, 120.1 and 144, the 144 mode fails and the
            // loop keeps the fastest remaining one, 120.1.
            final var eligibleRate = mode.getRefreshRate() <= targetRate + 0.5f;
            if ( sameResolution && eligibleRate &&
                ( selectedMode == null || mode.getRefreshRate() > selectedMode.getRefreshRate() ) )
                selectedMode = mode;
        }
        // If every mode is faster than the target, for example only 144 Hz with target 120, the
        // window's preference is left unchanged.
        if ( selectedMode == null )
            return;
        final var params = getWindow().getAttributes();
        params.preferredDisplayModeId = selectedMode.getModeId();
        getWindow().setAttributes( params );
    }
}
