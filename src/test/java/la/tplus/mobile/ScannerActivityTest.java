/*
 * Tests ScannerActivity with the scanner view stub and Dexter's permission flow. With the camera
 * granted, synthetic preview frames are pushed through the shadow camera's preview callback and
 * the decoded text must come back as the result. Without the permission, Dexter starts
 * DexterActivity; each test builds it from the started intent and feeds it a permission answer.
 * Dexter's static instance is cleared before each test.
 */
package la.tplus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Before
    public void resetDexter() {
        // Dexter keeps one instance, and an unanswered request in it, across tests.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    /** A 640x480 NV21 preview frame, white, with the QR code of text drawn in when text is given. */
    private static byte[] frame(String text) throws Exception {
        // NV21 size: a 640x480 luma plane of 307200 bytes plus 153600 chroma bytes, 460800 in
        // total; 255 everywhere makes the luma white, and the reader only uses the luma plane.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // Offsets 120 and 40 centre the 400x400 code in the frame, (640-400)/2 and
            // (480-400)/2; the last index written, 439*640+519, stays inside the luma plane.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (code.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void grantedCameraReturnsTheFirstCodeInView() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The stub's private camera field is set by startCamera, so a previewing camera shows the
        // scanner was started.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.idVpayScanner), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());

        // A blank frame makes decoding throw ReaderException; the stub returns and keeps the
        // camera on, so the activity stays open.
        shadowCamera.invokePreviewCallback(frame(null));
        assertFalse(activity.isFinishing());

        // The first frame that decodes ends the scan and comes back as the qrcodeResult extra.
        shadowCamera.invokePreviewCallback(frame("tplus:pay:0042"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("tplus:pay:0042", shadowOf(activity).getResultIntent().getStringExtra("qrcodeResult"));
    }

    @Test
    public void deniedCameraShowsTheToastAndKeepsTheScreenOpen() {
        // No camera permission is granted here, so the started intent is Dexter's permission
        // request.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        // The exact toast text is compared, so changing that string breaks this test.
        assertEquals("ຄວນອະນຸຍາດໃຫ້ແອັບສາມາດສະແກນ QR Code ໄດ້", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getResultIntent());
        controller.destroy();
    }

    @Test
    public void afterAnEarlierDenialTheRequestGoesOnAndAGrantStartsTheCamera() {
        // An earlier denial is simulated; the non-null requested permission shows Dexter still
        // asks instead of stopping.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        assertNotNull(shadowOf(dexter).getLastRequestedPermission());

        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant alone starts the scanner's camera, with no rebuild of the activity.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.idVpayScanner), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }
}
