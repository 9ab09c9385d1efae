package com.baidu.paddle.lite.ocr;

import android.graphics.Point;

import java.util.List;

/**
 * One recognised text line: its four corners clockwise from the top-left, and its text.
 */
public class OcrResultModel {
    private final List<Point> mPoints;
    private final String mLabel;

    public OcrResultModel(List<Point> points, String label) {
        mPoints = points;
        mLabel = label;
    }

    public List<Point> getPoints() {
        return mPoints;
    }

    public String getLabel() {
        return mLabel;
    }
}
