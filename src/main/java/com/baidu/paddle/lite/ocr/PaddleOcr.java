/*
 * Wraps a Predictor to run OCR on a Bitmap in an AsyncTaskX and hands the outcome to an
 * OCRListener, posting status text to PaddleOcrActivity whenever one exists. The constructor loads
 * the shared mPredictor from the protected configuration fields. ocrImage2 reuses that predictor,
 * while ocrImage builds, loads and releases a fresh one per call from the same fields. Both paths
 * check the image and load state first and report those failures at once through onError;
 * otherwise they return the started task, whose completion calls onDone or onError. destroy
 * releases only the shared predictor.
 */
package com.baidu.paddle.lite.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PaddleOcr {
    /**
     * The model and label asset paths and the settings below are passed unchanged to every
     * Predictor.init call, so edits here affect both recognition paths.
     */
    protected String modelPath = "models/ocr_v2_for_cpu";
    protected String labelPath = "labels/ppocr_keys_v1.txt";
    protected int cpuThreadNum = 8;
    protected String cpuPowerMode = "LITE_POWER_FULL";
    protected String inputColorFormat = "BGR";
    protected long[] inputShape = new long[]{1, 3, 2920};
    protected float[] inputMean = new float[]{0.485f, 0.456f, 0.406f};
    protected float[] inputStd = new float[]{0.129f, 0.124f, 0.125f};
    protected float scoreThreshold = 0.1f;
    /**
     * The shared predictor is loaded in the constructor and used by ocrImage2 and destroy;
     * ocrImage never touches it.
     */
    protected Predictor mPredictor = new Predictor();
    private final Context mContext;

    public PaddleOcr(Context context) {
        mContext = context;
        // getInstance returns null when no PaddleOcrActivity is alive, so each status update below
        // is null-guarded.
        PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
        if (instance != null) {
            instance.setModelState("正在加载模型");
        }
        // A failed load is only reported as status text. The object is still built, and later
        // calls detect the failure through isLoaded.
        if (onLoadModel()) {
            if (instance != null) {
                instance.setModelState("加载模型完成");
            }
        } else {
            if (instance != null) {
                instance.setModelState("加载模型失败");
            }
        }
    }

    /**
     * Returns Predictor.init's success flag for mPredictor. Calling it again re-initialises
     * mPredictor with the current field values.
     */
    public boolean onLoadModel() {
        return mPredictor.init(mContext,
                modelPath,
                labelPath,
                cpuThreadNum,
                cpuPowerMode,
                inputColorFormat,
                inputShape,
                inputMean,
                inputStd,
                scoreThreshold);
    }

    public AsyncTaskX ocrImage(final Bitmap image, final OCRListener listener) {
        Log.i("youtu", "start:1 " + image);
        // Each call gets a private predictor, so concurrent calls share no model state. init's
        // result is ignored here and checked through isLoaded below.
        final Predictor predictor = new Predictor();
        predictor.init(mContext,
                modelPath,
                labelPath,
                cpuThreadNum,
                cpuPowerMode,
                inputColorFormat,
                inputShape,
                inputMean,
                inputStd,
                scoreThreshold);
        Log.i("youtu", "start: " + predictor);
        // A null image or an unloaded model fails immediately: onError runs before any task is
        // created, and null is returned.
        if (image == null || !predictor.isLoaded()) {
            PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
            if (instance != null) {
                instance.setModelState("引擎未启动");
            }
            listener.onError("识别出错");
            return null;
        }
        PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
        if (instance != null) {
            instance.setModelState("正在识别");
        }
        // The String result serves only as a marker: doInBackground returns non-null exactly when
        // results exist.
        AsyncTaskX<String, String, String> asyncLoadImage = new AsyncTaskX<String, String, String>() {
            ArrayList<OcrResultModel> resultModels;

            // 解析图片
            @Override
            protected String doInBackground(String... strings) {
                resultModels = predictor.runModel(image);
                // The predictor is released right after the run because it belongs to this one
                // task alone.
                predictor.releaseModel();
                // An empty result list counts as a failure, so onDone always receives at least one
                // result.
                if (!resultModels.isEmpty()) {
                    return "ok";
                }
                return null;
            }

            @Override
            protected void onPostExecute(String string) {
                super.onPostExecute(string);
                // A null from doInBackground, meaning no results, takes this branch.
                if (TextUtils.isEmpty(string)) {
                    PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
                    if (instance != null) {
                        instance.setModelState("识别出错");
                    }
                    listener.onError("识别出错");
                    return;
                }
                PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
                if (instance != null) {
                    instance.setModelState("识别完成");
                }
                listener.onDone(resultModels);
            }
        };
        asyncLoadImage.execute();
        return asyncLoadImage;
    }
    public AsyncTaskX ocrImage2(final Bitmap image, final OCRListener listener) {
        Log.i("youtu", "start:2 " + image);
        // While the shared predictor is busy, the call is dropped: null is returned and the
        // listener is never called. Callers must therefore treat null as meaning either busy or
        // failed.
        if (mPredictor.isRunning()){
            Log.i("youtu", "isRunning");
            return null;
        }
        if (image == null || !mPredictor.isLoaded()) {
            PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
            if (instance != null) {
                instance.setModelState("引擎未启动");
            }
            listener.onError("识别出错");
            return null;
        }
        PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
        if (instance != null) {
            instance.setModelState("正在识别");
        }
        AsyncTaskX<String, String, String> asyncLoadImage = new AsyncTaskX<String, String, String>() {
            ArrayList<OcrResultModel> resultModels;

            // 解析图片
            @Override
            protected String doInBackground(String... strings) {
                // Unlike ocrImage, this path uses the shared predictor without releasing it, so
                // the predictor can serve later calls.
                resultModels = mPredictor.runModel(image);
                if (!resultModels.isEmpty()) {
                    return "ok";
                }
                return null;
            }

            @Override
            protected void onPostExecute(String string) {
                super.onPostExecute(string);
                if (TextUtils.isEmpty(string)) {
                    PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
                    if (instance != null) {
                        instance.setModelState("识别出错");
                    }
                    listener.onError("识别出错");
                    return;
                }
                PaddleOcrActivity instance = PaddleOcrActivity.getInstance();
                if (instance != null) {
                    instance.setModelState("识别完成");
                }
                listener.onDone(resultModels);
            }
        };
        asyncLoadImage.execute();
        return asyncLoadImage;
    }

    /**
     * Releases only the shared predictor; predictors made by ocrImage release themselves inside
     * their own tasks.
     */
    public void destroy() {
        if (mPredictor != null) {
            mPredictor.releaseModel();
        }
    }
}
