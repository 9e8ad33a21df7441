/*
 * Splash screen that only inflates activity_splesh and hides the action bar, with no navigation
 * logic of its own.
 */
package la.tplus.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SpleshActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splesh);
        getSupportActionBar().hide();
    }
}
