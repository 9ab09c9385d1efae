/*
 * Starts PaddleOcrService whenever this receiver gets a broadcast, after logging the context and
 * intent it was handed.
 */
package com.baidu.paddle.lite.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ocr", context + "; " + intent);
        context.startService(new Intent(context, PaddleOcrService.class));
    }
}
