package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    static final String LINK = "https://survey-cdn.example/QuestionnaireSurvey/index.html";

    @Before
    public void initModule() {
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    static ActivityController<H5Activity> start(String linkUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class);
        if (linkUrl != null) {
            intent.putExtra("linkUrl", linkUrl);
        }
        intent.putExtra("data", "{\"id\":7}");
        return Robolectric.buildActivity(H5Activity.class, intent).setup();
    }

    static ShadowWebView web(H5Activity activity) {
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
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void screenWithoutLinkUrlToastsAndCloses() {
        H5Activity activity = start(null).get();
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
        assertSame(activity, web(activity).getJavascriptInterface("Survey"));
        assertEquals("{\"id\":7}", activity.gameConfig());

        String value = new JSONObject(activity.GetAppConfig()).getString("value");
        JSONObject params = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        assertEquals("survey_appid", params.getString("appid"));
        assertEquals("1.0.0", params.getString("ver"));
        assertEquals("com.vi.survey.product", params.getString("packageName"));
        HashMap<String, String> unsigned = new HashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign")) {
                unsigned.put(key, params.getString(key));
            }
        }
        MD5.map2sign(unsigned);
        assertEquals(unsigned.get("sign"), params.getString("sign"));

        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        try {
            activity.Close("x");
        } finally {
            EventBus.getDefault().unregister(receiver);
        }
        assertEquals(List.of("Survey#x"), receiver.got);
        assertTrue(activity.isFinishing());
    }
}
