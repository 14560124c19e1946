// Stand-in for the blikoon QR scanner screen: the camera is replaced by the image file named by the system
// property "qrcode.image", decoded with ZXing. Returns RESULT_OK with the text under
// "com.blikoon.qrcodescanner.got_qr_scan_relult", or RESULT_CANCELED with "com.blikoon.qrcodescanner.error_decoding_image".
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;

public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try (FileInputStream in = new FileInputStream(System.getProperty("qrcode.image"))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            data.putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", text);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            data.putExtra("com.blikoon.qrcodescanner.error_decoding_image", String.valueOf(e.getMessage()));
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
