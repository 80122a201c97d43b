package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera for the capture tests: the preview surface comes up, and each preview frame shows
 * a product's printed label held straight-on where the viewfinder's four boxes are.
 */
final class Frames {
    /**
     * Photographs the label of the w x h area of product pcode (with a QR code of qr on it, if
     * not null) until the capture has taken its frames, a second of clock per frame; returns the
     * camera used.
     */
    static Camera capture(MainForm main, String pcode, int w, int h, String qr) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The system creates the preview surface once the shown views are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) main.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(main, "camera");
        byte[] frame = frame(label(pcode, qr), w, h);
        for (int n = 0; AppTest.params()._CurCountPic < AppTest.params()._TakeCount; n++) {
            if (n == 20) {
                fail("frames not taken: " + AppTest.params()._CameraMessage);
            }
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return camera;
    }

    /** The label as the server prints it (its manual image), with the QR code in the middle. */
    private static BufferedImage label(String pcode, String qr) throws Exception {
        BufferedImage label = ImageIO.read(new URL("https://api.app-server.example/images/" + pcode + "_manual.jpg"));
        if (qr != null) {
            int size = Math.min(label.getWidth(), label.getHeight()) / 3;
            BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size, size);
            int left = (label.getWidth() - code.getWidth()) / 2;
            int top = (label.getHeight() - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    label.setRGB(left + x, top + y, code.get(x, y) ? 0x282828 : 0xD7D7D7);
                }
            }
        }
        return label;
    }

    /** An NV21 preview frame: the label's area fills the carrier rectangle inside its margin. */
    private static byte[] frame(BufferedImage label, int w, int h) {
        ScaleConvert sc = ScaleConvert.get(RuntimeEnvironment.getApplication());
        int width = sc.getPreviewWidth();
        int height = sc.getPreviewHeight();
        Rect carrier = sc.getCarrierRect();
        int half = sc.getPointSizeInPreview() / 2;
        double scale = (carrier.width() - 2 * half) / (double) w;
        int margin = (label.getWidth() - w) / 2;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lx = (int) Math.floor((x - carrier.left - half) / scale) + margin;
                int ly = (int) Math.floor((y - carrier.top - half) / scale) + margin;
                boolean on = lx >= 0 && ly >= 0 && lx < label.getWidth() && ly < label.getHeight();
                frame[y * width + x] = (byte) (on ? label.getRGB(lx, ly) & 0xFF : 70);
            }
        }
        return frame;
    }
}
