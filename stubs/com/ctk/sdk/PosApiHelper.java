/*
 * Stand-in for the till's built-in receipt printer SDK (com.ctk.sdk), which no registry serves
 * and which drives a device: it queues what is printed and, on PrintStart, writes the receipt's
 * text to the log (tag "PosApiHelper"), one entry a receipt. Only the members this app calls.
 */
package com.ctk.sdk;

import android.graphics.Bitmap;
import android.util.Log;

public class PosApiHelper {
    private static final PosApiHelper INSTANCE = new PosApiHelper();
    private final StringBuilder receipt = new StringBuilder();

    public static PosApiHelper getInstance() {
        return INSTANCE;
    }

    public synchronized int PrintInit() {
        return 0;
    }

    public synchronized int PrintSetAlign(int align) {
        return 0;
    }

    public synchronized int PrintSetBold(int bold) {
        return 0;
    }

    public synchronized int PrintSetFont(byte asciiFontHeight, byte extendFontHeight, byte zoom) {
        return 0;
    }

    public synchronized int PrintBmp(Bitmap bitmap) {
        receipt.append("[image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
        return 0;
    }

    public synchronized int PrintStr(String text) {
        receipt.append(text).append('\n');
        return 0;
    }

    public synchronized int PrintFeedPaper(int lines) {
        for (int i = 0; i < lines; i++) receipt.append('\n');
        return 0;
    }

    public synchronized int PrintStart() {
        Log.i("PosApiHelper", receipt.toString());
        receipt.setLength(0);
        return 0;
    }
}
