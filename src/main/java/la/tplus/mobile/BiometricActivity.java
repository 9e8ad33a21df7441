/*
 * Shows a fingerprint prompt and returns to the caller with RESULT_OK and a "biometricResult"
 * extra once a print matches. onCreate checks for hardware and an enrolled finger, asks the
 * authenticator to prepare its cipher, and gives a CryptoObject built from it to the inner
 * FingerprintHandler, which starts the scan and receives its callbacks. A failed match cancels the
 * current session, blinks the icon and starts a new session with a freshly prepared cipher, while
 * errors and hints appear only as toasts. onDestroy cancels any session still running.
 */
package la.tplus.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

public class BiometricActivity extends AppCompatActivity {

    /**
     * Shared with FingerprintHandler.startAuthentication, so onCreate must assign it before any
     * session starts.
     */
    FingerprintManagerCompat fingerprintManager;
    KeyguardManager keyguardManager;
    ImageButton idImageButton;
    /**
     * Stays null unless checkBiometric passed, the cipher was prepared and the device runs API 23
     * or later; onDestroy relies on that null check.
     */
    FingerprintHandler helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);
        getSupportActionBar().hide();

        fingerprintManager = FingerprintManagerCompat.from(this);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        idImageButton = findViewById(R.id.idImageButton);
        // If any check below fails, no scan starts and the screen stays open without listening.
        if (checkBiometric()) {
            // Start listening for a fingerprint, backed by the authenticator's cipher.
            FingerprintAuthenticator auth = FingerprintAuthenticator.getInstance();
            if (auth.cipherInit()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(auth.getCipher());
                    helper = new FingerprintHandler();
                    helper.startAuthentication(cryptoObject);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ends a session still listening, for example when the user leaves with back.
        if (helper != null) helper.cancelFingerprintSignal();
        super.onDestroy();
    }


    /**
     * Returns true only when fingerprint hardware is present and at least one finger is enrolled;
     * it uses its own local manager rather than the field.
     */
    public boolean checkBiometric() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat
                .from(this);
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    private class FingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback {

        /**
         * Replaced by each startAuthentication call, so it refers to the most recent session.
         */
        CancellationSignal cancellationSignal;

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // Only shows the message; the activity neither retries nor finishes here, so no result
            // is set.
            Toast.makeText(BiometricActivity.this, errString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // Stops the current session before the retry below creates a new signal, so only one
            // scan listens at a time.
            cancelFingerprintSignal();
            // Blink the failure icon, then listen again
            idImageButton.setImageResource(R.drawable.ic_finger_failed);
            final Handler handler = new Handler();
            // Timeline: failed icon at 0 ms, normal at 150 ms, failed again at 230 ms, normal at
            // 380 ms, when a new session starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    idImageButton.setImageResource(R.drawable.ic_fingerprint);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            idImageButton.setImageResource(R.drawable.ic_finger_failed);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    idImageButton.setImageResource(R.drawable.ic_fingerprint);
                                    FingerprintAuthenticator auth = FingerprintAuthenticator.getInstance();
                                    // The cipher is prepared again for each retry; if that fails
                                    // or the API level is below 23, no new scan starts and the
                                    // user stays on this screen.
                                    if (auth.cipherInit()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(auth.getCipher());
                                            startAuthentication(cryptoObject);
                                        }
                                    }
                                }
                            }, 150);
                        }
                    }, 80);
                }
            }, 150);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // Shows the hint text; the session is not cancelled here.
            Toast.makeText(BiometricActivity.this, helpString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // Stops listening so no further callbacks arrive during the one-second pause before
            // finish.
            cancelFingerprintSignal();
            idImageButton.setImageResource(R.drawable.ic_finger_success);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    // The extra is the string "true", not a boolean, so callers must read it with
                    // getStringExtra.
                    intent.putExtra("biometricResult", "true");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }, 1000);

        }

        void startAuthentication(FingerprintManagerCompat.CryptoObject cryptoObject) {
            // The signal is created before the permission check, so cancelFingerprintSignal still
            // has a signal to cancel even when this returns early without scanning.
            cancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(BiometricActivity.this, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Flags are 0 and the handler is null, leaving callback delivery to the manager's
            // default.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal,
                    this, null);
        }

        /**
         * Needs startAuthentication to have run at least once, otherwise cancellationSignal is
         * still null.
         */
        void cancelFingerprintSignal() {
            cancellationSignal.cancel();
        }
    }
}
