/*
 * Pays 950 by QR and checks that the QR code on screen decodes to a payment link served by the
 * test server and that the server holds the request behind that link. The code's pixels are read
 * back from the ImageView and decoded with ZXing, so the test checks what is actually drawn, not a
 * value handed to the view.
 */
package com.garrotra.coatcheck;

import static com.garrotra.coatcheck.AppTestSupport.SERVER;
import static com.garrotra.coatcheck.AppTestSupport.clickText;
import static com.garrotra.coatcheck.AppTestSupport.enterAmount;
import static com.garrotra.coatcheck.AppTestSupport.signIn;
import static com.garrotra.coatcheck.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotra.coatcheck.activities.MainActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {

    @Test
    public void showsAQrCodeOfTheServersPaymentLink() throws Exception {
        MainActivity activity = signIn("device-qr");
        enterAmount(activity, "950");
        clickText(activity.findViewById(R.id.rvSelection), "QR");

        ImageView qr = waitFor(() -> activity.findViewById(R.id.imgQrCode));
        // The lambda returns null until the view holds a BitmapDrawable, so the test waits for the
        // rendered code.
        Bitmap bitmap = waitFor(() -> qr.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) qr.getDrawable()).getBitmap() : null);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixel array, filled row by row at full width, becomes a luminance source.
        // HybridBinarizer turns it black and white, and QRCodeReader returns the encoded text.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        // The amount typed as "950" is shown as £9.50.
        assertEquals("£9.50", ((TextView) activity.findViewById(R.id.tvAmount)).getText().toString());
        assertTrue(link, link.matches("http://localhost:\\d+/api/qr_payment/qr_\\d+"));
        // The id after the last slash keys SERVER.qrPayments. The request stores the amount as
        // "9.50" and uses business "10", the business that signIn leaves saved.
        JsonObject request = SERVER.qrPayments.get(link.substring(link.lastIndexOf('/') + 1));
        assertEquals("9.50", request.get("amount").getAsString());
        assertEquals("10", request.get("business_id").getAsString());
    }
}
