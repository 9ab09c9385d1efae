/*
 * Runs as a foreground service that turns image bytes sent by another app into OCR text results
 * and broadcasts them back as JSON. Requests arrive two ways. A start command carries an id; it
 * picks one of two recognition calls by comparing the image area with half the display area, and
 * echoes the id back. A registered broadcast receiver always uses the first call and sends no id.
 * Both paths share one PaddleOcr instance, created in onCreate and released in onDestroy, and push
 * text, timing and the bitmap to the PaddleOcrActivity instance when one exists. Display metrics
 * are read in init and re-read lazily by the getters.
 */
package com.baidu.paddle.lite.ocr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaddleOcrService extends Service {

    private PaddleOcr mPaddleOcr;
    /**
     * Static handle set at the end of onCreate and cleared first in onDestroy, so getInstance
     * returns null before creation and during or after teardown.
     */
    private static PaddleOcrService sService;
    private OCRReceiver mOCRReceiver;
    private int mScreenDensity;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * The display size comes from getMetrics and can be smaller than the real screen size from
     * getRealMetrics, which counts system decorations.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Area threshold in pixels; it stays zero if init returns early, and then every decoded bitmap
     * takes the ocrImage path.
     */
    private int mMini;

    public static PaddleOcrService getInstance(){
        return sService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through start commands and the receiver.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPaddleOcr = new PaddleOcr(this);
        mOCRReceiver = new OCRReceiver();
        registerReceiver(mOCRReceiver,mOCRReceiver.getFilter());
        // Notification channels exist only from API 26, so the channel is created there alone,
        // with the package name as its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if(nm != null){
                    NotificationChannel nc = new NotificationChannel(getPackageName(),getString(R.string.app_name),NotificationManager.IMPORTANCE_HIGH);
                    nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(nc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setOngoing(true)
                .setWhen(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the id of the channel created above, or on API 26+ the
            // notification has no valid channel.
            notificationBuilder.setChannelId(getPackageName());
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        startForeground(8888, notificationBuilder.build());
        // The instance is published only after the service is in the foreground, so other classes
        // see it once it is ready.
        sService = this;
        PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
        if(activity != null){
            // Shows a fixed status string in the activity if it is open.
            activity.setState("离线识别服务已启动");
        }
        // Fills the screen fields and mMini before any start command compares an image against
        // mMini.
        init();
    }

    private void init(){
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Returning here leaves every size field and mMini at zero; each getter then calls init
        // again on every call.
        if(windowManager == null)return;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size, while getMetrics on the next line gives the
        // area available to the app.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = metrics.densityDpi;
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;
        // Half the display area; larger images go through ocrImage, smaller ones through ocrImage2
        mMini = mDisplayHeight * mDisplayWidth/2;
    }

    /**
     * Each getter treats zero as not yet read and retries init, so the value is filled in on first
     * use if onCreate could not read it.
     */
    public int getDensity() {
        if (mScreenDensity == 0) {
            init();
        }
        return mScreenDensity;
    }

    public int getWidth() {
        if (mScreenWidth == 0) {
            init();
        }
        return mScreenWidth;
    }

    public int getHeight() {
        if (mScreenHeight == 0) {
            init();
        }
        return mScreenHeight;
    }

    public int getDisplayWidth() {
        if (mDisplayWidth == 0) {
            init();
        }
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
        if (mDisplayHeight == 0) {
            init();
        }
        return mDisplayHeight;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("youtu","onStartCommand");
        // A null intent is passed straight to the superclass, and no OCR is done.
        if(intent == null)return super.onStartCommand(intent, flags, startId);
        // The caller's request id is copied into every result or error broadcast for this request,
        // so the caller can match replies to requests.
        final String id = intent.getStringExtra(Intent.EXTRA_TEXT);
        Log.i("youtu","onStartCommand "+id);
        try{
            byte[] bs = intent.getByteArrayExtra("com.nirenr.talkman.EXTRA_TEXT_DATA");
            // With no image bytes, the caller still gets a reply: a fixed error string carrying
            // its id.
            if(bs == null){
                Log.i("youtu","onStartCommand no bitmap");
                sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                        .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA","识别出错")
                        .putExtra(Intent.EXTRA_TEXT,id));
                return super.onStartCommand(intent, flags, startId);
            }
            // decodeByteArray returns null for bytes it cannot decode; a null bitmap fails the
            // size test below and goes to ocrImage2.
            final Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0 , bs.length);
            Log.i("youtu","ocr: "+bs.length);
            Log.i(getPackageName(),"onReceive:i "+bmp);
            final long time = System.currentTimeMillis();
            // Example: a 1080x2340 display gives mMini = 1,263,600. A 1080x1200 image (1,296,000
            // pixels) goes to ocrImage, and a 1080x1000 image (1,080,000) goes to ocrImage2.
            if(bmp != null && bmp.getWidth() * bmp.getHeight() > mMini){
                mPaddleOcr.ocrImage(bmp, new OCRListener() {
                    @Override
                    public void onError(String s) {
                        sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",s)
                                .putExtra(Intent.EXTRA_TEXT,id));
                        // The placeholder activity started after this request is closed once an
                        // error is known.
                        PaddleOcrEmptyActivity.close();
                        PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                        if(activity != null){
                            activity.setText(s);
                        }
                        Log.i(getPackageName(),"onReceive:e "+s);
                    }

                    @Override
                    public void onDone(ArrayList<OcrResultModel> results) {
                        // Each result becomes one JSON item plus one numbered text line; an item
                        // whose JSON put fails is skipped, but its index is still used.
                        int len = results.size();
                        JSONArray items = new JSONArray();
                        StringBuilder buf = new StringBuilder();
                        for (int i=0;i<len;i++){
                            OcrResultModel r = results.get(i);
                            List<Point> p = r.getPoints();
                            JSONObject item = new JSONObject();
                            try{
                                // The box comes from the first three points: w is point 1's x
                                // minus point 0's x, and h is point 2's y minus point 0's y. For
                                // example, (10,20), (110,20) and (110,50) give x=10, y=20, w=100,
                                // h=30. Each result needs at least three points.
                                int x = p.get(0).x;
                                int y = p.get(0).y;
                                int w = p.get(1).x - x;
                                int h = p.get(2).y - y;
                                item.put("x",x);
                                item.put("y",y);
                                item.put("w",w);
                                item.put("h",h);
                                item.put("t",r.getLabel());
                                items.put(item);
                                // The text shown in the activity is "index label" per line, for
                                // example "0 Hello\n1 World\n".
                                buf.append(i).append(" ").append(r.getLabel()).append("\n");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                        JSONObject json = new JSONObject();
                        try{
                            // The broadcast payload has the form
                            // {"items":[{"x":..,"y":..,"w":..,"h":..,"t":label},...]}; with no
                            // results it is {"items":[]}.
                            json.put("items",items);
                            sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                    .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",json.toString())
                                    .putExtra(Intent.EXTRA_TEXT,id));
                            Log.i("youtu","done: "+json);
                            Log.i("youtu","done: "+(System.currentTimeMillis()-time)+"ms");
                            PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                            if(activity != null){
                                activity.setText(buf.toString());
                                // The elapsed time runs from just before the OCR call to this
                                // callback, so it covers the whole recognition.
                                activity.setTime((System.currentTimeMillis()-time)+"ms");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            // If the outer JSON cannot be built, the caller gets the fixed error
                            // string with its id instead of results.
                            sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                    .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA","识别出错")
                                    .putExtra(Intent.EXTRA_TEXT,id));
                        }
                        PaddleOcrEmptyActivity.close();
                    }
                });
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                // This activity is started only for the larger-image path, and both callbacks
                // above close it.
                startActivity(new Intent(PaddleOcrService.this,PaddleOcrEmptyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }else{
                // The path for smaller or undecodable images produces the same result and error
                // broadcasts as the larger path, but no placeholder activity is started for it.
                mPaddleOcr.ocrImage2(bmp, new OCRListener() {
                    @Override
                    public void onError(String s) {
                        sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",s)
                                .putExtra(Intent.EXTRA_TEXT,id));
                        PaddleOcrEmptyActivity.close();
                        PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                        if(activity != null){
                            activity.setText(s);
                        }
                        Log.i(getPackageName(),"onReceive:e "+s);
                    }

                    @Override
                    public void onDone(ArrayList<OcrResultModel> results) {
                        int len = results.size();
                        JSONArray items = new JSONArray();
                        StringBuilder buf = new StringBuilder();
                        for (int i=0;i<len;i++){
                            OcrResultModel r = results.get(i);
                            List<Point> p = r.getPoints();
                            JSONObject item = new JSONObject();
                            try{
                                int x = p.get(0).x;
                                int y = p.get(0).y;
                                int w = p.get(1).x - x;
                                int h = p.get(2).y - y;
                                item.put("x",x);
                                item.put("y",y);
                                item.put("w",w);
                                item.put("h",h);
                                item.put("t",r.getLabel());
                                items.put(item);
                                buf.append(i).append(" ").append(r.getLabel()).append("\n");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                        JSONObject json = new JSONObject();
                        try{
                            json.put("items",items);
                            sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                    .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",json.toString())
                                    .putExtra(Intent.EXTRA_TEXT,id));
                            Log.i("youtu","done: "+json);
                            Log.i("youtu","done: "+(System.currentTimeMillis()-time)+"ms");
                            PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                            if(activity != null){
                                activity.setText(buf.toString());
                                activity.setTime((System.currentTimeMillis()-time)+"ms");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                    .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA","识别出错")
                                    .putExtra(Intent.EXTRA_TEXT,id));
                        }
                        PaddleOcrEmptyActivity.close();
                    }
                });
            }
            // The bitmap is handed to the activity right after the OCR call is issued, possibly
            // before results arrive and possibly null.
            PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
            if(activity != null){
                activity.setBitmap(bmp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The static handle is cleared first, so callers stop reaching this instance. Then the
        // receiver registered in onCreate is removed, the OCR engine is released, and the
        // notification is dropped with the foreground state.
        sService = null;
        unregisterReceiver(mOCRReceiver);
        mPaddleOcr.destroy();
        stopForeground(true);
        super.onDestroy();
    }


    /**
     * Inner receiver registered in onCreate; it uses the outer service's OCR instance and
     * sendBroadcast, so it works only while the service exists.
     */
    public class OCRReceiver extends BroadcastReceiver{

        public IntentFilter getFilter(){
            // The filter holds a single action, and onReceive handles only that action.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.nirenr.talkman.ACTION_OCR_DETECT");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(getPackageName(),"onReceive:i "+intent);
            // TextUtils.isEmpty also covers a null action.
            if(TextUtils.isEmpty(action))return;
            switch (action) {
                case "com.nirenr.talkman.ACTION_OCR_DETECT":
                    try{
                        byte[] bs = intent.getByteArrayExtra("com.nirenr.talkman.EXTRA_TEXT_DATA");
                        // Unlike the start-command path, missing bytes are ignored with no error
                        // broadcast.
                        if(bs == null)return;
                        // A null bitmap from undecodable bytes is passed to ocrImage unchanged;
                        // there is no size check here.
                        Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0 , bs.length);
                        Log.i("youtu","ocr: "+bs.length);
                        Log.i(getPackageName(),"onReceive:i "+bmp);
                        final long time = System.currentTimeMillis();
                        // This path always uses ocrImage, whatever the image size. Its replies
                        // carry no request id, and it starts no placeholder activity.
                        mPaddleOcr.ocrImage(bmp, new OCRListener() {
                            @Override
                            public void onError(String s) {
                                // Error replies here hold only the message, with no id extra.
                                sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                        .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",s));
                                PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                                if(activity != null){
                                    activity.setText(s);
                                }
                                Log.i(getPackageName(),"onReceive:e "+s);
                            }

                            @Override
                            public void onDone(ArrayList<OcrResultModel> results) {
                                int len = results.size();
                                JSONArray items = new JSONArray();
                                StringBuilder buf = new StringBuilder();
                                for (int i=0;i<len;i++){
                                    OcrResultModel r = results.get(i);
                                    List<Point> p = r.getPoints();
                                    JSONObject item = new JSONObject();
                                    try{
                                        int x = p.get(0).x;
                                        int y = p.get(0).y;
                                        int w = p.get(1).x - x;
                                        int h = p.get(2).y - y;
                                        item.put("x",x);
                                        item.put("y",y);
                                        item.put("w",w);
                                        item.put("h",h);
                                        item.put("t",r.getLabel());
                                        items.put(item);
                                        // Each label is logged as it is added, which the
                                        // start-command path does not do.
                                        Log.i("youtu","onDone: "+r.getLabel());
                                        buf.append(i).append(" ").append(r.getLabel()).append("\n");
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                                JSONObject json = new JSONObject();
                                try{
                                    json.put("items",items);
                                    // The JSON format matches the start-command path, but without
                                    // the id extra.
                                    sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                            .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA",json.toString()));
                                    Log.i("youtu","done: "+json);
                                    PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                                    if(activity != null){
                                        activity.setText(buf.toString());
                                        activity.setTime((System.currentTimeMillis()-time)+"ms");
                                    }
                                }catch (JSONException e){
                                    e.printStackTrace();
                                    // If the outer JSON fails, the caller gets the fixed error
                                    // string without an id.
                                    sendBroadcast(new Intent("com.nirenr.talkman.ACTION_OCR_RESULT").setPackage("com.nirenr.talkman")
                                            .putExtra("com.nirenr.talkman.EXTRA_TEXT_DATA","识别出错"));
                                }
                            }
                        });
                        // As in the start-command path, the bitmap is shown after the OCR request
                        // is issued, even if it is null.
                        PaddleOcrActivity activity = PaddleOcrActivity.getInstance();
                        if(activity != null){
                            activity.setBitmap(bmp);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            }

        }
    }
}
