/*
 * Robolectric tests drive BiometricActivity through the shadow fingerprint manager, following its
 * state by the drawable resource on the image button. setUp installs the software keystore
 * provider, declares the fingerprint feature, grants the permission and marks the hardware present
 * before each test builds the activity. The timed icon changes are stepped through by advancing
 * the main looper's clock.
 */
package la.tplus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class BiometricActivityTest {

    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        // The activity's cipher comes from the "AndroidKeyStore" provider, so this must run before
        // the activity is built; when a provider of that name is already installed, addProvider
        // just returns -1.
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The shadow of the same service instance the activity obtains, so calls on it reach the
        // activity's callback.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
    }

    private static int icon(Activity activity) {
        ImageButton button = activity.findViewById(R.id.idImageButton);
        // Gives the resource id the drawable was created from, so the tests compare against
        // R.drawable constants.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void after(long millis) {
        // Runs main-looper tasks falling due within the window while advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void matchReturnsTrueAfterOneSecondAndFailureBlinksThenListensAgain() {
        // One enrolled fingerprint lets the activity start listening; the last test covers none.
        sensor.setDefaultFingerprints(1);
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertEquals(R.drawable.ic_fingerprint, icon(activity));

        // Blink trace: failed icon at 0 ms, fingerprint by 150, failed again by 230, fingerprint
        // by 380.
        sensor.authenticationFails();
        assertEquals(R.drawable.ic_finger_failed, icon(activity));
        after(150);
        assertEquals(R.drawable.ic_fingerprint, icon(activity));
        after(80);
        assertEquals(R.drawable.ic_finger_failed, icon(activity));
        after(150);
        assertEquals(R.drawable.ic_fingerprint, icon(activity));

        // Succeeding here also shows listening resumed after the failure.
        sensor.authenticationSucceeds();
        assertEquals(R.drawable.ic_finger_success, icon(activity));
        // Finishing happens exactly at 1000 ms: not at 999, yes one millisecond later.
        after(999);
        assertFalse(activity.isFinishing());
        after(1);
        assertTrue(activity.isFinishing());
        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals("true", shadowActivity.getResultIntent().getStringExtra("biometricResult"));
    }

    @Test
    public void nothingListensWithoutAnEnrolledFingerprint() {
        Robolectric.buildActivity(BiometricActivity.class).setup();
        // The shadow throws when no authentication request is pending, which shows the activity
        // never started one.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }
}
