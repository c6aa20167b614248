/*
 * Encodes the text into a QR bit matrix with zxing and copies it, one pixel per cell, into an ARGB
 * bitmap.
 */
package com.belvevia.Babylon.other;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a text as a black on white QR code.
 */
public class QrCodeGenerator {

    /**
     * Returns null when the text cannot be encoded; zxing refuses an empty text.
     */
    public static Bitmap generate(int width, int height, String contents) {
        // UTF-8, so letters such as "ş" or "ı" survive
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix matrix;
        try {
            // The writer scales the code to the requested size, and the matrix can be larger than
            // asked when the code needs more cells.
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

        // The bitmap takes the matrix's size, not the requested width and height.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row: in a matrix 200 wide, (x 3, y 2) lands at index 2
                // × 200 + 3 = 403.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
