// Stand-in for AndroidX AppCompat's AppCompatActivity, which Maven Central does not serve: a plain
// framework Activity whose support action bar is the window's own action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
