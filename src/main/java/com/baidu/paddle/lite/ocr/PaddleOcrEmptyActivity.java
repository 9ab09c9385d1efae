/*
 * A blank activity that records its live instance in a static field so that close can finish it
 * and remove its task from elsewhere; onDestroy clears the field.
 */
package com.baidu.paddle.lite.ocr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PaddleOcrEmptyActivity extends Activity {
    private static PaddleOcrEmptyActivity sActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Log.i("youtu", "onCreate: " + sActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sActivity = null;
    }

    public static void close() {
        Log.i("youtu", "close: " + sActivity);
        // Nothing happens when no instance is alive.
        if (sActivity != null) {
            sActivity.finishAndRemoveTask();
        }
    }
}
