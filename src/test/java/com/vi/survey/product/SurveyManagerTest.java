/*
 * Checks SurveyManager against a local survey server that serves the data folder. The tests cover
 * fetching the popup config, checking and downloading the page package, unpacking it, and choosing
 * which page H5Activity opens. Each test gets a new manager, a fresh server and a host activity as
 * the module's Context, and the callbacks only store what arrives. SurveyManager reports back
 * through posted messages, so await keeps idling the main looper and sleeping in real time until a
 * condition holds.
 */
package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vimedia.core.common.utils.SPUtil;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.common.param.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import surveyserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyManagerTest {
    Activity host;
    SurveyServer server;
    /**
     * JUnit makes a new test object per test, so each test starts with a fresh manager.
     */
    SurveyManager manager = new SurveyManager();
    String config;
    int completed;

    @Before
    public void startModule() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // An Activity rather than the application, so openH5 can be seen starting H5Activity from
        // it.
        CoreManager.getInstance().init(host);
        server = serve(new File("stubs/data"));
        manager.setOnSurveyInterface(new SurveyManager.QuestionInterface() {
            @Override
            public void getWinConfigCallback(String json_str) {
                config = json_str;
            }

            @Override
            public void downComplete() {
                completed++;
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // This also stops a server that a test swapped in, since each test keeps its current
        // server in this field.
        server.stop();
    }

    static SurveyServer serve(File data) throws Exception {
        SurveyServer server = new SurveyServer(data);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds: idle runs posted work, and the 10 ms sleep gives background
        // threads real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A copy of the stand-in's data with one file replaced. */
    static File dataWith(String name, String content) throws Exception {
        File dir = Files.createTempDirectory("survey-data").toFile();
        // Only these two files are copied; the page folder is left out.
        for (String file : new String[]{"popups.json", "ver.txt"}) {
            Files.copy(new File("stubs/data", file).toPath(), new File(dir, file).toPath());
        }
        // Overwrites the named copy, for example ver.txt with "" for the empty-version case.
        Files.write(new File(dir, name).toPath(), content.getBytes());
        return dir;
    }

    @Test
    public void popupConfigOfTheAppsAppidComesBack() throws Exception {
        manager.getQuestionWinConfig();
        await(() -> config != null);
        JSONObject expected = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/popups.json").toPath())));
        assertEquals(expected.getJSONObject("survey_appid").toString(), new JSONObject(config).toString());
    }

    @Test
    public void popupConfigIsEmptyWhenTheServerHasNoneOrCantBeReached() throws Exception {
        server.stop();
        // The served config has no entry for this app's appid, which gives "".
        server = serve(dataWith("popups.json", "{\"other_appid\": {\"popId\": 1}}"));
        manager.getQuestionWinConfig();
        await(() -> config != null);
        assertEquals("", config);

        server.stop();
        // Reset so that await waits for the answer to the second request.
        config = null;
        // The server is stopped now, so the request fails and the callback still gets "".
        manager.getQuestionWinConfig();
        await(() -> config != null);
        assertEquals("", config);
    }

    @Test
    public void newerPackageIsDownloadedUnpackedAndStored() throws Exception {
        File dir = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product");
        manager.getVerForNet();
        // State 1 appears while the package is fetched, and by the time message 3 is queued the
        // files are unpacked.
        await(() -> manager.getState() == 1);
        await(() -> manager.handler.hasMessages(3));
        assertTrue(new File(dir, "index.html").isFile());
        assertTrue(new File(dir, "js/survey.js").isFile());
        shadowOf(Looper.getMainLooper()).idle();
        // 3 is the version ver.txt serves. It is stored under key "ver" of "survey_product" once
        // the main looper runs.
        assertEquals(3, SPUtil.getInt("survey_product", "ver", 0));

        // downComplete fires exactly 6000 ms after the message was queued: not at 5999 but at
        // 6000, and then the state is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertEquals(0, completed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, completed);
        assertEquals(2, manager.getState());
    }

    @Test
    public void currentPackageIsNotDownloadedAndStillCompletes() throws Exception {
        // The stored version equals the served one, so only ver.txt is requested and no package is
        // downloaded.
        SPUtil.setInt("survey_product", "ver", 3);
        manager.getVerForNet();
        await(() -> manager.handler.hasMessages(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(1, completed);
        assertEquals(List.of("/SDKproductQuestionnaireSurvey/ver.txt"), server.paths());
    }

    @Test
    public void emptyOrFailedVersionFails() throws Exception {
        server.stop();
        server = serve(dataWith("ver.txt", ""));
        manager.getVerForNet();
        // An empty version string ends in state 3, as an unreachable server does below.
        await(() -> manager.getState() == 3);

        server.stop();
        // A fresh manager, so the second state 3 comes from this failed request and not from the
        // first one.
        manager = new SurveyManager();
        manager.getVerForNet();
        await(() -> manager.getState() == 3);
    }

    @Test
    public void zipEntriesOutsideThePackageFolderAreSkipped() throws Exception {
        File zip = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../x" would land outside the package folder, next to it; index.html belongs inside.
            out.putNextEntry(new ZipEntry("../x"));
            out.write(1);
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(2);
        }
        manager.unzipFile(zip, 4);
        // The escaping entry is skipped, while the rest of the archive is still written.
        assertFalse(new File(Utils.get_ext_path(), "x").exists());
        assertTrue(new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product/index.html").isFile());
    }

    @Test
    public void openH5StartsTheUnpackedPageOrTheRemoteOneWithTheData() throws Exception {
        manager.openH5("{\"popId\":101}");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        // With no unpacked page the remote page opens, and the argument goes into the data extra
        // unchanged.
        assertEquals("https://survey-cdn.example/QuestionnaireSurvey/index.html", intent.getStringExtra("linkUrl"));
        assertEquals("{\"popId\":101}", intent.getStringExtra("data"));

        File page = new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product/index.html");
        page.getParentFile().mkdirs();
        page.createNewFile();
        manager.openH5("{}");
        assertEquals("file://" + page.getPath(), shadowOf(host).getNextStartedActivity().getStringExtra("linkUrl"));

        // Robolectric's package info is edited in place, so Utils.getMetaData sees the new
        // meta-data.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.putString("autotest_h5_url", "https://autotest.example/h5");
        manager.openH5("{}");
        // An autotest URL in the manifest wins over both the local and the remote page.
        assertEquals("https://autotest.example/h5", shadowOf(host).getNextStartedActivity().getStringExtra("linkUrl"));
    }
}
