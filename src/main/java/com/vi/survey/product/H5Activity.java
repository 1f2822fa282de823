/*
 * Shows a survey web page in a full-screen WebView and links it to the app. The page is loaded
 * from the "linkUrl" intent extra and is registered as the JavaScript object "Survey". Through
 * that object the page can read the "data" extra, get signed device parameters and close the
 * screen, which also posts an EventBus message. PageClient follows the page address and the
 * loading overlay, ChromeClient handles alerts and file choosing, and DownloadHandler asks before
 * each download. Back presses go to the page's own Back() function first.
 */
package com.vi.survey.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vimedia.core.common.download.ApkDownloader;
import com.vimedia.core.common.utils.Base64Util;
import com.vimedia.core.common.utils.LogUtil;
import com.vimedia.core.kinetic.common.param.Utils;
import com.vimedia.core.kinetic.web.Defender;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class H5Activity extends Activity {
    //webview变量
    private WebView webView;
    /**
     * Launch address from the "linkUrl" extra; it is loaded once and is also the origin that
     * GetAppConfig compares against.
     */
    private String url;
    /**
     * Raw "data" extra returned as-is by gameConfig; null when the extra is absent.
     */
    private String configData;
    /**
     * Request code that onActivityResult uses to recognise the image picker result.
     */
    private static final int REQUEST_SELECT_FILE = 36865;
    /**
     * Pending WebView file-chooser callback; it must be answered exactly once and is cleared
     * afterwards so the page can open the chooser again.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * True means running: onResume sets it and onPause clears it, so a pause that comes within one
     * second of a resume cancels the delayed WebView resume.
     */
    private boolean paused;
    /**
     * Written on the UI thread in onPageStarted and read by JavaScript-bridge calls on another
     * thread, hence volatile.
     */
    private volatile String pageUrl;
    /**
     * Overlay found in onCreate before initWebView runs; initWebView shows it without a null
     * check, so that order must be kept.
     */
    View loadingView = null;

    /**
     * Tracks load errors in errorState (1 after an error, reset to 0 when a new link is followed)
     * and reveals the WebView once a page finishes.
     */
    private class PageClient extends WebViewClient {
        /**
         * 为0，无异常，为1，发出异常
         */
        private int errorState = 0;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时拒绝加载
            if (handler != null) {
                // Cancelling the handler stops the load instead of going on past the certificate
                // error.
                handler.cancel();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records every page start so GetAppConfig checks the origin of the page actually
            // shown, not the launch address.
            pageUrl = url;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("H5Activity", "description:" + description);
            errorState = 1;
            if (loadingView != null) {
                // The overlay is hidden on error as well, so a failed page never leaves the
                // spinner up.
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (errorState == 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
            // Runs whether or not an error happened; initWebView hid the WebView, and this is what
            // makes it visible.
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            errorState = 0;
            Log.d("H5Activity", "shouldOverrideUrlLoading url:" + url);
            // Web links stay inside this WebView; every other scheme is handed to the system as an
            // ACTION_VIEW intent.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                webView.loadUrl(url);
            } else {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // If no activity can open the link, startActivity throws; returning false lets
                    // the WebView try the URL itself.
                    return false;
                }
            }
            return true;//当html跳转网页的时候请return true
        }
    }

    /**
     * Asks the user before each download and keeps only one confirmation dialog open at a time.
     */
    private class DownloadHandler implements DownloadListener {
        Dialog confirmDialog;
        String pendingUrl;

        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            showDownloadConfirm(url);
        }

        private void showDownloadConfirm(final String url) {
            // Updated even while a dialog is already showing, so confirming downloads the most
            // recent URL.
            pendingUrl = url;
            if (confirmDialog == null) {
                String title = "Tips";
                String message = "Confirm the download?";
                String positiveText = "confirm";
                String negativeText = "cancle";
                if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                    title = "提示";
                    message = "确认下载吗？";
                    positiveText = "确定";
                    negativeText = "取消";
                }
                confirmDialog = new AlertDialog.Builder(H5Activity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(pendingUrl);
                                // Each way of closing the dialog resets it to null so that the
                                // next download request builds a new one.
                                confirmDialog = null;
                            }
                        })
                        .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                confirmDialog = null;
                            }
                        }).show();
                // Together with the buttons, this means only an explicit choice closes the dialog.
                confirmDialog.setCanceledOnTouchOutside(false);
            }
        }

        /**
         * Only linkUrl and title reach the downloader; the other Defender fields are set but not
         * read here.
         */
        private void startDownload(String linkUrl) {
            Defender mDefender = new Defender();
            mDefender.notiType = 0;
            mDefender.openType = 0;
            mDefender.installType = 1;
            mDefender.title = getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh") ? "应用下载" : "Downloading";
            mDefender.linkUrl = linkUrl;
            mDefender.needParam = 0;

            ApkDownloader mDownloader = ApkDownloader.getInstance(H5Activity.this);
            ApkDownloader.Builder builder = new ApkDownloader.Builder(mDefender.linkUrl);
            // The description is "fileName" plus the current milliseconds, so each request gets a
            // different label.
            builder.setTitle(mDefender.title).setDesc("fileName" + System.currentTimeMillis());
            mDownloader.download(builder);
        }
    }

    /**
     * web chrome cient
     */
    class ChromeClient extends WebChromeClient {

        /**
         * Shows the alert as a native dialog that only its button can close: the key listener
         * consumes every key, including back, and the dialog is not cancelable.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult r) {
            Log.d("H5Activity", "onJsAlert:message=" + message);
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            String title = "Tips";
            String positiveText = "confirm";
            if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                title = "提示";
                positiveText = "确定";
            }
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, null);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { //拦截按键事件
                    Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                    return true;
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Confirmed right away, so the page's alert() returns without waiting for the user to
            // press the button.
            r.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Adds no behaviour of its own; the loading overlay is driven by PageClient, not by
            // progress.
            super.onProgressChanged(view, newProgress);
        }

        //For Android >= 5.0
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Saved so onActivityResult can deliver the picked image, or null on cancel, to the
            // page.
            fileCallback = filePathCallback;
            H5Activity.this.openFileChooser();
            return true;
        }
    }

    /**
     * Called from the page as Survey.Close(str); for example, Close("done") posts "Survey#done" on
     * the default EventBus and then finishes the activity.
     */
    @JavascriptInterface
    public void Close(String str) {
        EventBus.getDefault().post("Survey#" + str);
        finish();
    }

    /**
     * 获取游戏配置信息
     */
    @JavascriptInterface
    public String gameConfig() {
        // Exposed to the page as Survey.gameConfig() and returns the intent data without changing
        // it.
        return configData;
    }

    /**
     * Exposed as Survey.GetAppConfig(); it returns device parameters as {"value":"<Base64 JSON>"},
     * or an empty string when the current page's scheme, host or port differs from the launch URL.
     */
    @JavascriptInterface
    public String GetAppConfig() {
        // 设备参数只给与问卷页面同源的页面
        Uri page = Uri.parse(pageUrl == null ? "" : pageUrl), home = Uri.parse(url);
        // With no page started yet, pageUrl parses as an empty URI with no scheme or host, so the
        // check fails and "" is returned.
        if (!TextUtils.equals(page.getScheme(), home.getScheme()) || !TextUtils.equals(page.getHost(), home.getHost()) || page.getPort() != home.getPort()) {
            return "";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appid", Utils.get_appid());
        map.put("prjid", Utils.get_prjid());
        map.put("lsn", Utils.get_c_lsn());
        map.put("ver", Utils.get_app_ver());
        map.put("platform", "android");
        map.put("imei", Utils.get_imei());
        map.put("mac", Utils.get_mac());
        map.put("channel", Utils.getChannel());
        map.put("packageName", Utils.get_package_name());
        map.put("androidid", Utils.get_androidid());
        map.put("timestamp", "" + System.currentTimeMillis());
        // The map, now holding a timestamp, goes through MD5.map2sign before MD5.map2jsonstr turns
        // it into the JSON that gets Base64-encoded.
        MD5.map2sign(map);
        String value = MD5.map2jsonstr(map);
        LogUtil.e("H5Activity", "GetAppConfig value:" + map.toString());
        String base64_value = Base64Util.encode(value);
        LogUtil.e("H5Activity", "GetAppConfig base64_value:" + base64_value);
        return "{\"value\":\"" + base64_value + "\"}";
    }

    /**
     * Runs once, guarded by the null WebView; it configures settings, registers the bridge, starts
     * loading, then attaches the clients and hides the view until onPageFinished shows it.
     */
    void initWebView() {
        if (webView == null) {
            LogUtil.e("H5Activity", "--mWebView--" + url);
            webView = findViewById(R.id.survey_webview);
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            WebSettings websetting = webView.getSettings();
            websetting.setJavaScriptEnabled(true);
            websetting.setDomStorageEnabled(true);
            websetting.setDatabaseEnabled(true);
            websetting.setAllowContentAccess(true);
            websetting.setAllowFileAccess(true);
            websetting.setAllowFileAccessFromFileURLs(false);
            websetting.setUseWideViewPort(true);
            websetting.setJavaScriptCanOpenWindowsAutomatically(true);//允许webview打开新窗口
            websetting.setBuiltInZoomControls(false);//设置是否启用WebView的内置缩放机制。默认情况下，缩放机制处于关闭状态
            // Registers this activity as "Survey", which makes the @JavascriptInterface methods
            // callable from the page.
            webView.addJavascriptInterface(this, "Survey");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                // Software rendering is chosen only on the same API levels that get the
                // mixed-content and third-party cookie settings.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                websetting.setSafeBrowsingEnabled(true);
            }
            Method m;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // 通过反射关闭 setAllowUniversalAccessFromFileURLs，禁止文件方案页面跨域访问
                    m = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
                    if (m != null) {
                        // If the method is missing or the call fails, the exceptions below are
                        // ignored and setup goes on.
                        m.invoke(webView.getSettings(), false);
                    }
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            loadingView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(url)) {
                // The load starts before the clients are set in the lines below, and both calls
                // run on the UI thread within this same method.
                webView.loadUrl(url);
            } else {
                String hint = "the URL doesn't exist ";
                if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                    hint = "地址不存在";
                }
                Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
                // finish() does not return early, so the clients are still attached and the view
                // hidden before the activity closes.
                finish();
            }
            webView.setWebViewClient(new PageClient());
            webView.setWebChromeClient(new ChromeClient());
            webView.setDownloadListener(new DownloadHandler());
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_survey);
        loadingView = findViewById(R.id.survey_loading);
        TextView loading_text_id = findViewById(R.id.loading_text_id);
        // The layout text is kept for Chinese locales; every other language gets the English
        // label.
        if (loading_text_id != null && !getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
            loading_text_id.setText("loading...");
        }
        Intent intent = getIntent();
        url = intent.getStringExtra("linkUrl");
        configData = intent.getStringExtra("data");
        // Must run after the extras are read, since it loads url straight away.
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against double resumes: the WebView is resumed only after a pause, and only if
        // the activity is still running one second later.
        if (webView != null && !paused) {
            paused = true;
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("H5Activity", "--onResume--" + paused);
                    if (paused) {//一秒内已 onPause 则不再恢复
                        webView.resumeTimers();
                        webView.onResume();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("H5Activity", "--onPause--");
        // Pauses only a WebView that was running, keeping pauseTimers and resumeTimers in pairs.
        if (webView != null && paused) {
            paused = false;
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy so the WebView is released while the activity still
            // exists.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //页面没有 Back()（如加载失败）时直接关闭
        webView.evaluateJavascript("typeof Back == 'function' ? (Back(), true) : false", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Any result other than "true", including a script error, closes the screen.
                if (!"true".equals(value)) {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {//实现java调用js
        // Sends the hardware back key through the same page-first handling; other keys are
        // reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    private void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // Limited to openable images, with a single result that comes back through
        // onActivityResult.
        startActivityForResult(Intent.createChooser(i, "Choose"), REQUEST_SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("H5Activity", "requestCode===" + requestCode + "====");
        Uri uri = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (fileCallback == null) {
                    return;
                }
                if (intent != null) {
                    uri = intent.getData();
                }
                // A successful pick with no returned data still delivers an array holding one null
                // Uri.
                fileCallback.onReceiveValue(new Uri[]{uri});
            } else {
                // Successful results for other request codes return early and leave fileCallback
                // in place.
                return;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (fileCallback == null) {
                return;
            }
            fileCallback.onReceiveValue(null);//一定要执行这句，否则第一次取消回调后，第二次就不会回调了。
        } else {
            return;
        }
        // Reached only after the callback has been answered, so a later chooser request starts
        // with no pending callback.
        fileCallback = null;
    }
}
