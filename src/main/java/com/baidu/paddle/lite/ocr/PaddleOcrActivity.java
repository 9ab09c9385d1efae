/*
 * A screen that shows an input image, recognition text, timing, service state and model status,
 * and publishes itself through a static handle so other classes can update those views. onCreate
 * binds the views, sets the handle and starts PaddleOcrService. onResume reports whether
 * PaddleOcrService currently has an instance. Once the screen stops, the task is finished, and
 * onDestroy clears the handle.
 */
package com.baidu.paddle.lite.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

public class PaddleOcrActivity extends Activity {

    private static final String TAG = PaddleOcrActivity.class.getSimpleName();
    /**
     * Static handle other classes use to post status text; it is null until onCreate has run and
     * again after onDestroy.
     */
    private static PaddleOcrActivity sActivity = null;

    public static PaddleOcrActivity getInstance() {
        return sActivity;
    }

    protected ImageView ivInputImage;
    protected TextView tvOutputResult;
    protected TextView tvInferenceTime;
    protected TextView tvInputSetting;
    private TextView tvStatus;

    /**
     * These setters touch views that onCreate binds, so callers reach them through getInstance,
     * which is set only after binding.
     */
    public void setBitmap(Bitmap bitmap) {
        ivInputImage.setImageBitmap(bitmap);
    }

    public void setText(String text) {
        tvOutputResult.setText(text);
    }

    public void setState(String state) {
        tvInputSetting.setText(state);
    }

    public void setModelState(String state) {
        tvStatus.setText(state);
    }

    public void setTime(String text) {
        tvInferenceTime.setText(text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvStatus = findViewById(R.id.tv_model_img_status);
        tvInputSetting = findViewById(R.id.tv_input_setting);
        ivInputImage = findViewById(R.id.iv_input_image);
        tvInferenceTime = findViewById(R.id.tv_inference_time);
        tvOutputResult = findViewById(R.id.tv_output_result);
        // Lets the settings and result text scroll when it is longer than the view.
        tvInputSetting.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvOutputResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The handle is set only after every view has been looked up, so getInstance does not hand
        // out an activity before its views are assigned.
        sActivity = this;
        startService(new Intent(this, PaddleOcrService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PaddleOcrService.getInstance() != null) {
            setState("离线识别服务已启动");
        } else {
            setState("离线识别服务未启动");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes the task once the screen is hidden, which leads to onDestroy
        // clearing the handle.
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check against this keeps a newer instance that has already replaced the handle from
        // being cleared.
        if (sActivity == this) {
            sActivity = null;
        }
    }
}
