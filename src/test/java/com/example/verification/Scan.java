package com.example.verification;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.robolectric.util.ReflectionHelpers;

/** What a user does with the app under Robolectric: taps the scan button, shows the camera a QR code, waits for the answer. */
final class Scan
{
    private Scan()
    {
    }

    static void tapScanButton(MainActivity activity)
    {
        View textView = activity.findViewById(R.id.textView);
        ((ViewGroup) textView.getParent()).getChildAt(1).performClick();
    }

    static Camera camera(MainActivity activity)
    {
        ZXingScannerView scannerView = ReflectionHelpers.getField(activity, "scannerView");
        return ReflectionHelpers.getField(scannerView, "camera");
    }

    /** Hands the scanner's camera one NV21 preview frame that shows a QR code of the text. */
    static void showQrCode(MainActivity activity, String text) throws WriterException
    {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Waits, up to 20 seconds, until the answer's screen is back. */
    static void awaitAnswer(MainActivity activity) throws InterruptedException
    {
        for (int i = 0; i < 400 && activity.findViewById(R.id.textView) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the scan button, shows the camera a QR code of the text and returns the answer's text. */
    static String answerTo(MainActivity activity, String text) throws Exception
    {
        tapScanButton(activity);
        showQrCode(activity, text);
        awaitAnswer(activity);
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }
}
