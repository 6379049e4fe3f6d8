// Stand-in for AndroidX Preference's PreferenceManager, which Maven Central does not serve: the same
// default preferences file as the framework's.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
