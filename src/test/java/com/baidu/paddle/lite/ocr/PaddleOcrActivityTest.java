package com.baidu.paddle.lite.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PaddleOcrActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenStartsServiceAndShowsItsState() {
        ActivityController<PaddleOcrActivity> controller = Robolectric.buildActivity(PaddleOcrActivity.class).setup();
        PaddleOcrActivity activity = controller.get();
        for (int id : new int[]{R.id.tv_model_img_status, R.id.tv_inference_time, R.id.tv_output_result, R.id.iv_input_image}) {
            assertNotNull(activity.findViewById(id));
        }
        TextView state = activity.findViewById(R.id.tv_input_setting);
        assertEquals("离线识别服务未启动", state.getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PaddleOcrService.class.getName(), started.getComponent().getClassName());

        ServiceController<PaddleOcrService> service = Robolectric.buildService(PaddleOcrService.class, started).create();
        state.setText("");
        controller.pause().resume();
        assertEquals("离线识别服务已启动", state.getText().toString());
        service.destroy();
    }

    @Test
    public void bootStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PaddleOcrService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyActivityCloses() {
        ActivityController<PaddleOcrEmptyActivity> controller = Robolectric.buildActivity(PaddleOcrEmptyActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        PaddleOcrEmptyActivity.close();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        PaddleOcrEmptyActivity.close();
    }
}
