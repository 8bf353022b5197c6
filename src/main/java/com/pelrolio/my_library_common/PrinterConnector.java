/*
 * Turns barcodes, QR codes and images into one ESC/POS raster command each and hands it to the
 * subclass's PrintBytes. Connecting, listing and sending are left to subclasses, and StartPrinter
 * runs first so that mContext is set. ZXing draws each code as pure black and white pixels, which
 * take the same PrintImage path as decoded pictures but with no dithering. Encoded image bytes are
 * always dithered with Floyd–Steinberg.
 */
package com.pelrolio.my_library_common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/** Draws ESC/POS rasters for the subclass to send; width is the paper's in mm, 8 dots a mm. */
public abstract class PrinterConnector {
    protected String  TAG = "PrinterConnector";
    protected Context mContext;
    protected String  namePrinter;

    public void StartPrinter (Activity context)
    {
        mContext = context;
    }

    public abstract void GetListDevice ();
    public abstract void Disconnect ();
    public abstract void PrintImage (Bitmap bitmap, EDither dither);
    public abstract void PrintBytes (byte[] data);
    public abstract void CutPage ();
    protected abstract void BeginListenData ();

    public void PrintBarcode (String data, int barcodeHeight, int barCodeWidth, int width)
    {
        // Height comes before width here, but PrintCode wants width first. The last argument is
        // the paper width in mm, not the code's width.
        PrintCode(data, BarcodeFormat.CODE_128, barCodeWidth, barcodeHeight, width);
    }

    public void PrintQRcode (String data, int length, int width)
    {
        PrintCode(data, BarcodeFormat.QR_CODE, length, length, width);
    }

    private void PrintCode (String data, BarcodeFormat format, int codeWidth, int codeHeight, int width)
    {
        try
        {
            // ZXing returns a matrix at least codeWidth by codeHeight and throws on empty data.
            BitMatrix matrix = new MultiFormatWriter().encode(data, format, codeWidth, codeHeight);
            int w = matrix.getWidth();
            int[] pixels = new int[w * matrix.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                // Row-major walk: with w = 300, i = 650 is column 50 of row 2.
                pixels[i] = matrix.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
            }
            PrintImage(Bitmap.createBitmap(pixels, w, matrix.getHeight(), Bitmap.Config.ARGB_8888),
                    EDither.NONE, width);
        }
        catch (Exception ex)
        {
            // Every failure, empty data included, is only logged, so nothing is printed and the
            // caller sees no error.
            Log.i(TAG, ex.toString());
        }
    }

    public void PrintImage (byte[] data, int offset, String name, int width)
    {
        Log.i(TAG, "Print image " + name);
        // Decoding starts at offset, so any bytes before the image are skipped; null means
        // BitmapFactory could not read them.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, data.length - offset);
        if (bitmap == null) {
            Log.i(TAG, "Can not decode " + name);
        } else {
            PrintImage(bitmap, EDither.FLOYD_STEINBERG, width);
        }
    }

    /** GS v 0: one bit a dot, most significant bit leftmost, 1 = black. */
    public void PrintImage (Bitmap bitmap, EDither dither, int width)
    {
        int dots = width * 8;
        // Only wider images are scaled, keeping the aspect ratio, e.g. 1000x10 at 576 dots gives
        // 10 * 576 / 1000 = 5 rows; narrower ones are never enlarged.
        if (bitmap.getWidth() > dots) {
            bitmap = Bitmap.createScaledBitmap(bitmap, dots,
                    bitmap.getHeight() * dots / bitmap.getWidth(), true);
        }
        // Rows are padded to whole bytes: 300 dots need (300 + 7) / 8 = 38 bytes.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Grey on white paper, so transparent pixels are white; a spare row takes the last error.
        float[] grey = new float[w * (h + 1)];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float luma = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            // Blends luma over white by alpha: alpha 0 gives 255, alpha 255 gives the luma itself.
            grey[i] = 255 - Color.alpha(c) * (255 - luma) / 255;
        }
        // The header gives mode 0, then bytes a row and the row count, each low byte first.
        byte[] raster = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)};
        // copyOf zero-fills the data, so every dot starts white and only black bits need setting.
        raster = java.util.Arrays.copyOf(raster, 8 + rowBytes * h);
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w;
            // Exactly 128 prints white.
            boolean black = grey[i] < 128;
            if (black) {
                // Row i / w starts at 8 + row * rowBytes, e.g. x = 10 sets 0x20 in that row's
                // second byte.
                raster[8 + i / w * rowBytes + x / 8] |= 0x80 >> x % 8;
            }
            if (dither == EDither.FLOYD_STEINBERG) {
                // The grey lost by rounding to 0 or 255 goes to unvisited neighbours in
                // sixteenths: 7 right, 3 lower-left, 5 below and 1 lower-right.
                float error = grey[i] - (black ? 0 : 255);
                grey[i + w] += error * 5 / 16;
                // The edge checks keep error from wrapping onto the far side of the next row.
                if (x + 1 < w) {
                    grey[i + 1] += error * 7 / 16;
                    grey[i + w + 1] += error / 16;
                }
                if (x > 0) {
                    grey[i + w - 1] += error * 3 / 16;
                }
            }
        }
        PrintBytes(raster);
    }
}
