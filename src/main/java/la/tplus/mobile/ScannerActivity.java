/*
 * Shows a full-screen QR scanner and returns the decoded text to the activity that started it. On
 * creation it asks for camera permission through Dexter, and only on grant does it attach itself
 * as the result handler and start the camera. A decoded result is put in the qrcodeResult extra
 * with RESULT_OK and the activity finishes. Destruction stops the camera.
 */
package la.tplus.mobile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView idVpayScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        getSupportActionBar().hide();

        idVpayScanner = findViewById(R.id.idVpayScanner);

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The handler is set before the camera starts, so decoded frames reach
                        // handleResult.
                        idVpayScanner.setResultHandler(ScannerActivity.this);
                        idVpayScanner.startCamera();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial the camera never starts, and the screen stays open with only a
                        // long toast shown.
                        Toast.makeText(ScannerActivity.this, "ຄວນອະນຸຍາດໃຫ້ແອັບສາມາດສະແກນ QR Code ໄດ້", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // Goes straight on to the system dialog without showing any rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onDestroy() {
        // This runs even when permission was denied and the camera was never started.
        idVpayScanner.stopCamera();
        super.onDestroy();
    }

    @Override
    public void handleResult(Result result) {
        Intent i = new Intent();
        // Callers read the scanned text from the qrcodeResult extra of their activity result.
        i.putExtra("qrcodeResult", result.getText());
        setResult(RESULT_OK, i);
        finish();
    }
}
