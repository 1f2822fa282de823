/*
 * Runs the module end to end the way a host app would: a local survey server serves the data
 * folder, a Robolectric activity hands its Context to CoreManager, and SurveyManager then checks
 * the version, downloads and unpacks the page package, asks for the popup config and opens
 * H5Activity. Each callback starts the next step. The test drives the main looper until the page
 * has opened or its time runs out.
 */
package com.vi.survey.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.common.param.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import surveyserver.SurveyServer;

/** What a host app does with the module, against the survey server stand-in; Robolectric is the Android host. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        SurveyServer server = new SurveyServer(new File("stubs/data"));
        server.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This must come before any SurveyManager call, because the module's utilities read this
        // Context.
        CoreManager.getInstance().init(host);

        SurveyManager survey = new SurveyManager();
        // A one-element array lets the anonymous callback set the flag that ends the loop below.
        boolean[] opened = {false};
        survey.setOnSurveyInterface(new SurveyManager.QuestionInterface() {
            @Override
            public void downComplete() {
                System.out.println("downComplete, state " + survey.getState());
                try (Stream<Path> files = Files.walk(new File(Utils.get_ext_path(), "QuestionnaireSurvey_Product").toPath())) {
                    files.forEach(f -> System.out.println("unpacked: " + f));
                } catch (Exception e) {
                    System.out.println("unpacked: " + e);
                }
                survey.getQuestionWinConfig();
            }

            @Override
            public void getWinConfigCallback(String json_str) {
                System.out.println("popup config: " + json_str);
                survey.openH5(json_str);
                // Robolectric records the Intent that openH5 started from the host instead of
                // launching it.
                Intent page = shadowOf(host).getNextStartedActivity();
                System.out.println("page linkUrl: " + page.getStringExtra("linkUrl"));
                H5Activity screen = Robolectric.buildActivity(H5Activity.class, page).setup().get();
                System.out.println("page gameConfig(): " + screen.gameConfig());
                opened[0] = true;
            }
        });
        survey.getVerForNet();

        int state = -1;
        // The loop runs at most 300 rounds of 100 ms looper time, about 30 s of posted work. The
        // real sleep gives the background requests time to progress between rounds.
        for (int i = 0; i < 300 && !opened[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (state != survey.getState()) {
                state = survey.getState();
                System.out.println("state " + state);
            }
            Thread.sleep(10);
        }
        server.stop();
    }
}
