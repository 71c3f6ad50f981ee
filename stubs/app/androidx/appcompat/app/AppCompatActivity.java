// Stand-in for AppCompat's AppCompatActivity: its resources can't be linked by Debian's aapt.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, whereas AppCompat's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {}
