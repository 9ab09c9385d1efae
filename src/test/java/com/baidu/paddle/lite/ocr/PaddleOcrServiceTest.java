package com.baidu.paddle.lite.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PaddleOcrServiceTest {
    static final String RESULT = "com.nirenr.talkman.ACTION_OCR_RESULT";
    static final String DATA = "com.nirenr.talkman.EXTRA_TEXT_DATA";

    private Application app;
    private PaddleOcrActivity activity;
    private ServiceController<PaddleOcrService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PaddleOcrActivity.class).setup().get();
        service = Robolectric.buildService(PaddleOcrService.class,
                shadowOf(app).getNextStartedService()).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** The sample PNG's bytes, or those of the sample scaled by factor. */
    static byte[] sample(float factor) throws Exception {
        InputStream in = PaddleOcrServiceTest.class.getResourceAsStream("/sample.png");
        Bitmap bmp = BitmapFactory.decodeStream(in);
        bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * factor),
                (int) (bmp.getHeight() * factor), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the first ACTION_OCR_RESULT broadcast, or 60 s. */
    static Intent awaitResult(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (RESULT.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertSampleItems(String json, float factor) throws Exception {
        JSONArray items = new JSONObject(json).getJSONArray("items");
        assertEquals(4, items.length());
        String[] words = {"HelloWorld", "离线文字识别", "ScreenReader42", "设置返回"};
        int[] tops = {18, 62, 108, 150};
        for (int i = 0; i < 4; i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals(words[i], item.getString("t").replace(" ", ""));
            int centre = item.getInt("y") + item.getInt("h") / 2;
            assertTrue(item.toString(), Math.abs(centre - tops[i] * factor - 12 * factor) < 8 * factor);
            assertTrue(item.toString(), item.getInt("x") < 20 * factor && item.getInt("w") > 60 * factor);
        }
    }

    @Test
    public void serviceLoadsModelRunsInForegroundAndRegistersReceiver() {
        assertEquals("加载模型完成", text(R.id.tv_model_img_status));
        assertEquals("离线识别服务已启动", text(R.id.tv_input_setting));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.nirenr.talkman.ACTION_OCR_DETECT")));
    }

    @Test
    public void smallImageByIntentAnswersItemsWithTheId() throws Exception {
        service.withIntent(new Intent(app, PaddleOcrService.class)
                .putExtra(DATA, sample(1)).putExtra(Intent.EXTRA_TEXT, "req-1")).startCommand(0, 1);
        Intent result = awaitResult(app);
        assertEquals("req-1", result.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.nirenr.talkman", result.getPackage());
        assertSampleItems(result.getStringExtra(DATA), 1);
        assertEquals("识别完成", text(R.id.tv_model_img_status));
        assertTrue(text(R.id.tv_output_result).startsWith("0 Hello"));
        assertTrue(text(R.id.tv_inference_time).endsWith("ms"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void largeImageByIntentGoesThroughOcrImageAndTheEmptyActivity() throws Exception {
        service.withIntent(new Intent(app, PaddleOcrService.class)
                .putExtra(DATA, sample(2)).putExtra(Intent.EXTRA_TEXT, "req-2")).startCommand(0, 1);
        assertEquals(PaddleOcrEmptyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent result = awaitResult(app);
        assertEquals("req-2", result.getStringExtra(Intent.EXTRA_TEXT));
        assertSampleItems(result.getStringExtra(DATA), 2);
    }

    @Test
    public void detectBroadcastAnswersItemsWithoutId() throws Exception {
        app.sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_DETECT").putExtra(DATA, sample(1)));
        Intent result = awaitResult(app);
        assertFalse(result.hasExtra(Intent.EXTRA_TEXT));
        assertEquals("com.nirenr.talkman", result.getPackage());
        assertSampleItems(result.getStringExtra(DATA), 1);
    }

    @Test
    public void missingOrBlankImageAnswersError() throws Exception {
        service.withIntent(new Intent(app, PaddleOcrService.class)
                .putExtra(Intent.EXTRA_TEXT, "req-3")).startCommand(0, 1);
        Intent result = awaitResult(app);
        assertEquals("识别出错", result.getStringExtra(DATA));
        assertEquals("req-3", result.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).clearBroadcastIntents();
        Bitmap blank = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        service.withIntent(new Intent(app, PaddleOcrService.class)
                .putExtra(DATA, out.toByteArray()).putExtra(Intent.EXTRA_TEXT, "req-4")).startCommand(0, 2);
        result = awaitResult(app);
        assertEquals("识别出错", result.getStringExtra(DATA));
        assertEquals("识别出错", text(R.id.tv_model_img_status));
    }

    @Test
    public void destroyDuringASharedModelRunLetsTheRunFinish() throws Exception {
        PaddleOcr ocr = new PaddleOcr(app);
        final ArrayList<OcrResultModel> done = new ArrayList<>();
        byte[] image = sample(1);
        ocr.ocrImage2(BitmapFactory.decodeByteArray(image, 0, image.length), new OCRListener() {
            @Override
            public void onDone(ArrayList<OcrResultModel> results) {
                done.addAll(results);
            }

            @Override
            public void onError(String msg) {
            }
        });
        for (int i = 0; i < 5000 && !ocr.mPredictor.isRunning(); i++) {
            Thread.sleep(1);
        }
        ocr.destroy();
        for (int i = 0; i < 3000 && done.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, done.size());
    }

    @Test
    public void modelThatCannotLoadAnswersError() throws Exception {
        PaddleOcr ocr = new PaddleOcr(app);
        ocr.modelPath = "models/missing";
        assertFalse(ocr.onLoadModel());
        final ArrayList<String> errors = new ArrayList<>();
        byte[] image = sample(1);
        ocr.ocrImage(BitmapFactory.decodeByteArray(image, 0, image.length), new OCRListener() {
            @Override
            public void onDone(ArrayList<OcrResultModel> results) {
            }

            @Override
            public void onError(String msg) {
                errors.add(msg);
            }
        });
        assertEquals("[识别出错]", errors.toString());
        assertEquals("引擎未启动", text(R.id.tv_model_img_status));
        ocr.destroy();
    }
}
