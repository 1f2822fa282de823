/*
 * Checks H5Activity under Robolectric: the page it loads, its loading overlay, the JavaScript
 * bridge named "Survey", and its download, alert and file-chooser handling. It also covers back
 * navigation and how lifecycle calls reach the WebView. Each test builds the screen through
 * start(), which puts linkUrl and a fixed data string into the Intent. The test then calls the
 * WebView's client callbacks itself and reads the outcome from Robolectric shadows. Work that the
 * screen posts to the main thread runs only once the looper is idled, so assertions after a click
 * or a delay follow such an idle.
 */
package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vimedia.core.kinetic.api.CoreManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    /**
     * Every test opens this page. GetAppConfig answers only while this is the started page, as the
     * bridge test shows.
     */
    static final String LINK = "https://survey-cdn.example/QuestionnaireSurvey/index.html";

    @Before
    public void initModule() {
        // Utils and SPUtil read their Context from CoreManager, so it must be set before a screen
        // starts.
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    static ActivityController<H5Activity> start(String linkUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class);
        // A null linkUrl leaves the extra out, which is how the missing-URL case is made.
        if (linkUrl != null) {
            intent.putExtra("linkUrl", linkUrl);
        }
        intent.putExtra("data", "{\"id\":7}");
        // setup runs create, start and resume and makes the screen visible, so the page load has
        // already been requested when this returns.
        return Robolectric.buildActivity(H5Activity.class, intent).setup();
    }

    static ShadowWebView web(H5Activity activity) {
        // The shadow shows what the real WebView was asked to do: URLs loaded, clients and
        // listeners set, JavaScript evaluated.
        return shadowOf((WebView) activity.findViewById(R.id.survey_webview));
    }

    @Test
    public void screenLoadsLinkUrlAndShowsLoadingUntilThePageFinishes() {
        H5Activity activity = start(LINK).get();
        ShadowWebView web = web(activity);
        assertEquals(LINK, web.getLastLoadedUrl());
        View loading = activity.findViewById(R.id.survey_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("loading...", ((TextView) activity.findViewById(R.id.loading_text_id)).getText().toString());

        // Robolectric loads no page, so the test plays the finish callback itself.
        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.survey_webview), LINK);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void failedPageHidesLoadingAndAFinishLaterKeepsTheWebViewShown() {
        H5Activity activity = start(LINK).get();
        WebView view = activity.findViewById(R.id.survey_webview);
        web(activity).getWebViewClient().onReceivedError(view, -2, "offline", LINK);
        assertEquals(View.GONE, activity.findViewById(R.id.survey_loading).getVisibility());
        web(activity).getWebViewClient().onPageFinished(view, LINK);
        // An error followed by a finish still leaves the WebView visible; only the overlay was
        // hidden.
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void screenWithoutLinkUrlToastsAndCloses() {
        H5Activity activity = start(null).get();
        // The text must match exactly, trailing space included.
        assertEquals("the URL doesn't exist ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    public static class Receiver {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            got.add(event);
        }
    }

    @Test
    public void bridgeGivesConfigAndSignedAppParamsAndCloses() throws Exception {
        H5Activity activity = start(LINK).get();
        // The screen object itself is the bridge the page reaches as Survey.
        assertSame(activity, web(activity).getJavascriptInterface("Survey"));
        assertEquals("{\"id\":7}", activity.gameConfig());
        WebView view = activity.findViewById(R.id.survey_webview);
        WebViewClient client = web(activity).getWebViewClient();
        // GetAppConfig depends on which page has started: this link yields the params, and another
        // URL yields "".
        client.onPageStarted(view, LINK, null);

        String value = new JSONObject(activity.GetAppConfig()).getString("value");
        // value is Base64 of a JSON object. These three fields come from the test app's manifest
        // and package.
        JSONObject params = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        assertEquals("survey_appid", params.getString("appid"));
        assertEquals("1.0.0", params.getString("ver"));
        assertEquals("com.vi.survey.product", params.getString("packageName"));
        // Every field except sign is signed again with MD5.map2sign. A match shows that the sign
        // covers exactly these fields, in key order.
        HashMap<String, String> unsigned = new HashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign")) {
                unsigned.put(key, params.getString(key));
            }
        }
        MD5.map2sign(unsigned);
        assertEquals(unsigned.get("sign"), params.getString("sign"));

        client.onPageStarted(view, "https://other.example/page.html", null);
        assertEquals("", activity.GetAppConfig());

        Receiver receiver = new Receiver();
        // The default bus is shared by the whole process, so the finally block unregisters even
        // when Close throws.
        EventBus.getDefault().register(receiver);
        try {
            activity.Close("x");
        } finally {
            EventBus.getDefault().unregister(receiver);
        }
        // Close posts "Survey#" followed by its argument, then finishes the screen.
        assertEquals(List.of("Survey#x"), receiver.got);
        assertTrue(activity.isFinishing());
    }

    static AlertDialog latestDialog() {
        // Idling first runs any posted work that shows a dialog, so the latest dialog is the one
        // just offered.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void offeredDownloadGoesToTheDownloadManagerOnlyWhenConfirmed() {
        H5Activity activity = start(LINK).get();
        DownloadListener listener = web(activity).getDownloadListener();
        // Each offer shows a confirmation dialog, and nothing is queued until the user answers.
        listener.onDownloadStart("https://survey-cdn.example/app.apk", "ua", "", "application/vnd.android.package-archive", 10);
        AlertDialog dialog = latestDialog();
        assertEquals("Confirm the download?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's DownloadManager shadow records enqueued requests instead of downloading.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());

        listener.onDownloadStart("https://survey-cdn.example/app.apk", "ua", "", "application/vnd.android.package-archive", 10);
        // Back dismisses the dialog without a request, and the next offer must still show a fresh
        // dialog.
        latestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        listener.onDownloadStart("https://survey-cdn.example/app.apk", "ua", "", "application/vnd.android.package-archive", 10);
        assertTrue(latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // There is one request only; the refused and the dismissed offers added none.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://survey-cdn.example/app.apk", request.getUri().toString());
        assertEquals("Downloading", request.getTitle().toString());
        assertTrue(request.getDescription().toString().startsWith("fileName"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleKeepsChineseTexts() {
        H5Activity activity = start(LINK).get();
        assertEquals("加载中...", ((TextView) activity.findViewById(R.id.loading_text_id)).getText().toString());
        web(activity).getDownloadListener().onDownloadStart("https://survey-cdn.example/app.apk", "ua", "", "", 10);
        assertEquals("确认下载吗？", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void alertShowsItsMessageAndPickedImageGoesBackToThePage() {
        H5Activity activity = start(LINK).get();
        WebView view = activity.findViewById(R.id.survey_webview);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        boolean[] confirmed = {false};
        // onJsAlert returns true, so the screen handles the alert itself. The JsResult is
        // confirmed by the time the dialog shows.
        assertTrue(chrome.onJsAlert(view, LINK, "hello", new JsResult(result -> confirmed[0] = true)));
        assertEquals("hello", shadowOf(latestDialog()).getMessage().toString());
        assertTrue(confirmed[0]);

        List<Uri[]> picked = new ArrayList<>();
        // picked::add serves as the ValueCallback, and each chooser answer adds one entry.
        chrome.onShowFileChooser(view, picked::add, null);
        ShadowActivity screen = shadowOf(activity);
        // The screen wraps an image GET_CONTENT intent in a chooser and starts it for a result.
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri image = Uri.parse("content://media/images/1");
        // receiveResult feeds onActivityResult, which passes the returned data Uri to the page's
        // callback.
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get(0)[0]);

        chrome.onShowFileChooser(view, picked::add, null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the callback, with null, so the page is not left
        // waiting.
        assertNull(picked.get(1));
    }

    @Test
    public void backLinksSslErrorsAndPauseResume() {
        ActivityController<H5Activity> controller = start(LINK);
        H5Activity activity = controller.get();
        WebView view = activity.findViewById(R.id.survey_webview);
        ShadowWebView web = web(activity);

        // Back first asks the page, through its Back() function, whether it handled the key. The
        // reply "true" keeps the screen open.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("Back()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        WebViewClient client = web.getWebViewClient();
        // Web links load in the same WebView and are reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://survey-cdn.example/next.html"));
        assertEquals("https://survey-cdn.example/next.html", web.getLastLoadedUrl());
        // Other schemes go to the system as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        Intent viewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("tel:10086", viewIntent.getDataString());

        boolean[] cancelled = {false};
        // The handler is cancelled on a certificate error. null is passed as the SslError, and
        // this path accepts that.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // The WebView's onResume is posted with a delay: it has not run after setup, and it has
        // run once a second of looper time has passed.
        assertFalse(web.wasOnResumeCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());

        // a page that failed or has no Back(): the back key closes the screen
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The reply "false" means the page did not handle the key, so the screen finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
