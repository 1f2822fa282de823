/*
 * Fetches a remote survey popup configuration and keeps an unpacked HTML survey bundle current on
 * local storage, then opens it in H5Activity. OkHttp callbacks run off the main thread and hand
 * their results to the shared handler as message codes: 1 delivers the popup config to the
 * listener, 2 carries the remote version text that may start a download, 3 marks the bundle ready,
 * and 0 cancels the pending request. The update chain runs getVerForNet, checkAndDownH5,
 * downloadFile, unzipFile and then a delayed message 3, with the state field tracking progress and
 * failure. The listener must be set before requests start, or their results are dropped.
 */
package com.vi.survey.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vimedia.core.common.utils.Base64Util;
import com.vimedia.core.common.utils.LogUtil;
import com.vimedia.core.common.utils.SPUtil;
import com.vimedia.core.common.utils.ThreadUtil;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.autotest.ClientConfig;
import com.vimedia.core.kinetic.common.param.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyManager {
    /**
     * Written both on the handler's thread and on OkHttp callback threads; downloadFile reads it
     * after streaming to decide whether to unzip, so every failure along the chain has to set 3.
     */
    private int state; // 0: 初始 1: 下载中 2: 下载完成 3: 下载失败
    /**
     * Null until setOnSurveyInterface is called; each callback site skips the call when it is
     * null.
     */
    QuestionInterface listener;
    /**
     * Holds only the latest call from requestWinConfig or getVerForNet; the bundle download is
     * never stored here, so message 0 cannot cancel it.
     */
    Call requestCall;

    public SurveyManager() {
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Clearing every queued message also drops a pending delayed message 3, so
                // downComplete will not fire after a cancel.
                case 0:
                    if (requestCall != null) {
                        requestCall.cancel();
                    }
                    handler.removeCallbacksAndMessages(null);
                    break;
                case 1:
                    // Removing other queued 1 messages means only this result reaches the
                    // listener.
                    handler.removeMessages(1);
                    if (listener != null) {
                        listener.getWinConfigCallback((String) msg.obj);
                    }
                    break;
                case 2:
                    handler.removeMessages(2);

                    // Trimming strips a trailing newline from the version file, so a body of "5\n"
                    // parses to 5; the empty string posted by failure paths marks state 3 without
                    // downloading.
                    String net_ver = ((String) msg.obj).trim();
                    if (!TextUtils.isEmpty(net_ver)) {
                        checkAndDownH5(Integer.parseInt(net_ver), "https://survey-cdn.example/SDKproductQuestionnaireSurvey/SDKproductQuestionnaireSurvey.zip");
                    } else {
                        state = 3;
                    }
                    break;
                case 3:
                    // Reached after a successful unzip or when the stored version is already
                    // current.
                    state = 2;
                    if (listener != null) {
                        listener.downComplete();
                    }
                    break;
            }
        }
    };

    /**
     * Collects app and device identifiers plus a millisecond timestamp, passes the map to
     * MD5.map2sign and only then serializes it, so whatever signing adds is part of the JSON; the
     * JSON is Base64-encoded and appended as the value parameter.
     */
    private void requestWinConfig() {
        String url = "https://survey-api.example:6601/question/queryPopList?value=";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appid", Utils.get_appid());
        params.put("prjid", Utils.get_prjid());
        params.put("lsn", Utils.get_c_lsn());
        params.put("ver", Utils.get_app_ver());
        params.put("platform", "Android");
        params.put("imei", Utils.get_imei());
        params.put("mac", Utils.get_mac());
        params.put("channel", Utils.getChannel());
        params.put("packageName", Utils.get_package_name());
        params.put("androidid", Utils.get_androidid());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        MD5.map2sign(params);
        String json_str = MD5.map2jsonstr(params);
        LogUtil.e("SurveyRequest", "value:" + json_str);
        json_str = Base64Util.encode(json_str);
        LogUtil.e("SurveyRequest", "base64_value:" + json_str);

        url += json_str;
        Log.d("SurveyRequest", "requestWinConfig url: " + url);
        OkHttpClient okHttpclient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // Stored so that message 0 can cancel this request.
        requestCall = okHttpclient.newCall(request);
        requestCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (e != null) {
                    Log.d("SurveyRequest", "requestWinConfig onFailure: " + e.toString());
                }
                // Every failure path posts message 1 with an empty string, so each request yields
                // one listener callback and "" means no config.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response != null) {
                    String result = response.body().string();
                    Log.d("SurveyRequest", "requestWinConfig onResponse: " + result);

                    // Both the HTTP status and the JSON code must be 200; getString turns a
                    // numeric code into text, so {"code":200} matches just like {"code":"200"},
                    // while {"code":500} ends in an empty result.
                    if (!TextUtils.isEmpty(result) && (response.code() == 200)) {
                        JSONObject json_obj;
                        try {
                            json_obj = new JSONObject(result);
                            if (!json_obj.isNull("code")) {
                                String code = json_obj.getString("code");
                                if (code.equals("200")) {
                                    // A non-string data value is returned by getString as its JSON
                                    // text, so the listener always receives a string.
                                    String data = json_obj.getString("data");
                                    if (!TextUtils.isEmpty(data)) {
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = data;
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = "";
                                        handler.sendMessage(msg);
                                    }
                                } else {

                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = "";
                                    handler.sendMessage(msg);
                                }
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "";
                                handler.sendMessage(msg);
                            }

                        } catch (JSONException e) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }


                    } else {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "";
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = "";
                    handler.sendMessage(msg);
                }

            }
        });

    }

    void checkAndDownH5(final int net_ver, final String download_url) {
        LogUtil.e("SurveyRequest", "--downH5--");
        // The stored version defaults to 0, so on a first run any positive remote version triggers
        // a download.
        int ver = SPUtil.getInt("survey_product", "ver", 0);
        LogUtil.e("SurveyRequest", "ver:" + ver + ",netVer:" + net_ver);

        // Stored 3 with remote 4 downloads; stored 4 with remote 4 skips the download and posts
        // message 3 after 6000 ms.
        if (ver < net_ver) {
            state = 1;
            downloadFile(download_url, net_ver);
        } else {
            handler.sendEmptyMessageDelayed(3, 6000);
        }
    }

    void downloadFile(String download_url, final int net_ver) {
        LogUtil.e("SurveyRequest", "--downloadFile--");

        // The 20-second limit covers connecting; the 5-second read and write limits apply to each
        // gap between transfers, not to the whole download.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .url(download_url)
                .build();
        builder.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (e != null) {
                    LogUtil.e("SurveyRequest", "down file e:" + e.toString());
                }
                // A failed download only sets state 3; the listener is not told, so callers learn
                // of it through getState.
                state = 3;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                InputStream is = null;
                byte[] buf = new byte[4096];
                FileOutputStream fos = null;
                String ext_path = Utils.get_ext_path();
                File zip_file = null;

                try {
                    is = response.body().byteStream();
                    // The body stream is taken before the status check so that a non-200 response
                    // is still closed in the finally block.
                    if (response.code() != 200)
                        throw new IOException("response code " + response.code());
                    // contentLength is -1 when the size is unknown, so the progress figure is only
                    // logged; for 2048 of 4096 bytes it computes 50.
                    final long total = response.body().contentLength();
                    // The archive has a fixed name and is overwritten by each download.
                    zip_file = new File(ext_path, "QuestionnaireSurvey_Product.zip");
                    fos = new FileOutputStream(zip_file);
                    long sum = 0;
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = (int) (sum * 1.0f / total * 100);

                        LogUtil.e("SurveyRequest", "down file progress:" + progress);
                    }
                    fos.flush();
                } catch (Exception e) {
                    LogUtil.e("SurveyRequest", "down file e:" + e.toString());
                    state = 3;
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        state = 3;
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        state = 3;
                    }
                }

                // zip_file is set whenever state is not 3, because any exception before its
                // creation already sets 3.
                if (state != 3)
                    unzipFile(zip_file, net_ver);
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread; the target folder is the one openH5 reads index.html
     * from.
     */
    void unzipFile(File zip_file, int ver) {
        if (zip_file == null) {
            return;
        }
        if (!zip_file.exists()) {
            return;
        }
        File dir = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product");
        if (dir.exists()) {
            dir.delete();
        }
        dir.mkdirs();
        String filePath = dir.getPath();

        try {
            // Entry names in the archive are decoded as GBK.
            ZipFile zipFile = new ZipFile(zip_file, "GBK");
            Enumeration<ZipEntry> zList = zipFile.getEntries();//遍历每个文件
            ZipEntry zipEnt = null;
            while (zList.hasMoreElements()) {//while循环遍历每个文件的入口
                zipEnt = zList.nextElement();
                String szName = zipEnt.getName();
                if (zipEnt.isDirectory()) {//如果是文件夹的话直接创建就OK
                    File folder = new File(filePath, szName);
                    // Entries whose resolved path falls outside the target folder are skipped
                    // rather than written.
                    if (!isInsideDir(dir, folder)) {
                        continue;
                    }
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    // Parent folders exist only if a directory entry created them earlier;
                    // otherwise opening the output stream throws and the whole unzip ends with
                    // state 3.
                    File file = new File(filePath, szName);
                    if (!isInsideDir(dir, file)) {
                        continue;
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));//开启流
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEnt));
                    int readLen = 0;
                    // 读写缓冲区
                    byte[] buf = new byte[1024];
                    //写出文件
                    while ((readLen = bis.read(buf)) != -1) {
                        bos.write(buf, 0, readLen);
                    }
                    bos.close();//关闭流
                    bis.close();
                }
            }
            // The downloaded archive is deleted only after every entry has been written.
            zipFile.close();
            zip_file.delete();
            // The new version is saved only after a full extraction, so a failed unzip keeps the
            // old version and the next check downloads again; the write is posted and runs after
            // this method returns.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SPUtil.setInt("survey_product", "ver", ver);
                }
            });
            LogUtil.e("SurveyRequest", "--unzip file ok--");
            handler.sendEmptyMessageDelayed(3, 6000);

        } catch (IOException e) {
            LogUtil.e("SurveyRequest", "unzipFile Exception:" + e.toString());
            state = 3;
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing, so with base /x/Q an entry "../a"
     * becomes /x/a and is rejected; adding the separator stops a sibling such as /x/Q2 from
     * matching /x/Q, and the folder itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The result arrives later through getWinConfigCallback, never as a return value.
     */
    public void getQuestionWinConfig() {
        requestWinConfig();
    }

    /**
     * Returns 0 before any update check, 1 while downloading, 2 once the bundle is ready and 3
     * after any failure.
     */
    public int getState() {
        return state;
    }

    /**
     * Fetches the remote version as plain text; it overwrites requestCall, so if it overlaps
     * requestWinConfig only the later call can be cancelled by message 0.
     */
    public void getVerForNet() {
        String url = "https://survey-cdn.example/SDKproductQuestionnaireSurvey/ver.txt";

        OkHttpClient okHttpclient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        requestCall = okHttpclient.newCall(request);
        requestCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (e != null) {
                    Log.d("SurveyRequest", "getVerForNet onFailure: " + e.toString());
                }
                // Failures post an empty string, which the handler treats as a failed update.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = "";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response != null) {
                    String result = response.body().string();
                    Log.d("SurveyRequest", "getVerForNet onResponse: " + result);
                    if (!TextUtils.isEmpty(result) && (response.code() == 200)) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "";
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "";
                    handler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * Both methods are called on the handler's thread; getWinConfigCallback receives the data
     * string, or "" for any failure.
     */
    public interface QuestionInterface {
        void getWinConfigCallback(String json_str);

        void downComplete();
    }

    /**
     * Prefers the unpacked local index.html, falls back to the remote page, and a non-empty H5 URL
     * from ClientConfig overrides both; returns without action when no context is available.
     */
    public void openH5(String data) {
        Context ctx = CoreManager.getInstance().getContext();
        if (ctx == null) {
            return;
        }
        String ext_path = Utils.get_ext_path();
        File file = new File(ext_path, "QuestionnaireSurvey_Product/index.html");
        String h5_url = "";
        if (file.exists()) {
            h5_url = "file://" + file.getPath();
        } else {
            h5_url = "https://survey-cdn.example/QuestionnaireSurvey/index.html";
        }

        if (!TextUtils.isEmpty(ClientConfig.getInstance().getH5Url())) {
            h5_url = ClientConfig.getInstance().getH5Url();
        }

        LogUtil.e("SurveyRequest", "h5 url:" + h5_url);
        LogUtil.e("SurveyRequest", "openH5 = " + data);
        Intent intent = new Intent(ctx, H5Activity.class);
        intent.putExtra("linkUrl", h5_url);
        // The caller's data string goes to H5Activity unchanged as the "data" extra.
        intent.putExtra("data", data);
        ctx.startActivity(intent);
    }

    /**
     * Replaces any earlier listener; passing null silences all later callbacks.
     */
    public void setOnSurveyInterface(QuestionInterface listener) {
        this.listener = listener;
    }
}
