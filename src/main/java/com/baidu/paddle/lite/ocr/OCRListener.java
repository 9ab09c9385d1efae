/*
 * Callback pair through which PaddleOcr reports an image's recognised results or a failure
 * message.
 */
package com.baidu.paddle.lite.ocr;

import java.util.ArrayList;

public interface OCRListener {
    void onDone(ArrayList<OcrResultModel> results);

    void onError(String msg);
}
