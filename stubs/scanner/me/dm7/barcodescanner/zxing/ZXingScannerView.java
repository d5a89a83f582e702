/*
 * Stand-in for the barcode scanner library's ZXingScannerView, which no registry here serves:
 * only the members the app calls. It previews android.hardware.Camera (the device) and decodes
 * each preview frame with ZXing; the first code found goes to the result handler.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ZXingScannerView extends SurfaceView implements Camera.PreviewCallback
{
    public interface ResultHandler
    {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private Camera camera;

    public ZXingScannerView(Context context)
    {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler)
    {
        this.resultHandler = resultHandler;
    }

    public void startCamera()
    {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera()
    {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        }
        camera.setPreviewCallback(null);
        resultHandler.handleResult(result);
    }
}
