/*
 * Checks that SpleshActivity, once fully set up, hides its support action bar.
 */
package la.tplus.mobile;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpleshActivityTest {

    @Test
    public void launcherStartsWithActionBarHidden() {
        SpleshActivity activity = Robolectric.buildActivity(SpleshActivity.class).setup().get();
        // Fails with a NullPointerException if the theme gives no action bar at all.
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
