package com.baidu.paddle.lite.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app under Robolectric on the image named by -Dimage (the sample
 * image when none is given), as another app would send it, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrStart {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("image", "");
        byte[] image;
        if (path.isEmpty()) {
            InputStream in = OcrStart.class.getResourceAsStream("/sample.png");
            image = in.readAllBytes();
        } else {
            image = Files.readAllBytes(Paths.get(path));
        }
        Application app = RuntimeEnvironment.getApplication();
        PaddleOcrActivity activity = Robolectric.buildActivity(PaddleOcrActivity.class).setup().get();
        Robolectric.buildService(PaddleOcrService.class, shadowOf(app).getNextStartedService())
                .create().withIntent(new Intent(app, PaddleOcrService.class)
                        .putExtra(PaddleOcrServiceTest.DATA, image)
                        .putExtra(Intent.EXTRA_TEXT, "start-1")).startCommand(0, 1);
        Intent result = PaddleOcrServiceTest.awaitResult(app);
        System.out.println("broadcast: " + (result == null ? "none within 60 s" : result.getAction()));
        if (result != null) {
            System.out.println("  " + Intent.EXTRA_TEXT + " = " + result.getStringExtra(Intent.EXTRA_TEXT));
            System.out.println("  " + PaddleOcrServiceTest.DATA + " = " + result.getStringExtra(PaddleOcrServiceTest.DATA));
        }
        int[] ids = {R.id.tv_model_img_status, R.id.tv_input_setting, R.id.tv_inference_time, R.id.tv_output_result};
        for (int id : ids) {
            System.out.println("screen " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
