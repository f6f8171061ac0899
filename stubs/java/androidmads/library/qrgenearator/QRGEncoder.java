// Stand-in for androidmads.library.qrgenearator.QRGEncoder (QRGenerator, served only by jitpack).
// Draws the QR code with ZXing's QRCodeWriter (com.google.zxing:core). Used by RegistrationActivity.
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Encodes text as a square black-on-white QR code bitmap. */
public class QRGEncoder {

    private final String data;
    private final int dimension;

    /**
     * @param bundle    extra fields for structured types; the text type needs none
     * @param type      only "TEXT_TYPE" (the data as it is), the one type the app uses
     * @param dimension width and height of the bitmap in pixels
     */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        if (!"TEXT_TYPE".equals(type)) {
            throw new IllegalArgumentException("Unsupported QR type: " + type);
        }
        this.data = data;
        this.dimension = dimension;
    }

    /** The QR code, or null when the data cannot be encoded (e.g. too long). */
    public Bitmap getBitmap() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension);
        } catch (WriterException e) {
            Log.e("QRGEncoder", "Cannot encode QR code", e);
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
