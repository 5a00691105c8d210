/*
 * Scans a barcode with the camera. The camera is opened when the preview surface first reports its
 * size, and each preview frame is passed to a zxing MultiFormatReader. The first frame that
 * decodes closes the camera and finishes with the text. The camera is released on pause, when the
 * surface is destroyed, and when a frame decodes.
 */
package com.miravo.capture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.miravo.qilibcScmBIP.R;

import java.io.IOException;

/**
 * 摄像头扫码：预览帧用 zxing 解码，解出后返回 RESULT_OK 和 extra "result"；返回键为 RESULT_CANCELED
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    private SurfaceHolder holder;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * Nothing is done here; opening waits for surfaceChanged, when the surface has a size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Later size changes keep the open camera instead of opening a second one.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole preview frame is read, with no crop and no mirroring; only its leading
        // width*height bytes are used as luminance, for example 307200 for 640x480.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // The camera is closed before finishing so no later frame triggers a second decode.
            closeCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧没有条码，等下一帧
        } finally {
            // The reader is reset after every attempt, whether or not it found a code.
            reader.reset();
        }
    }
}
