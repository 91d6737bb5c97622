package preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SDK's preferences are the app's default ones, which AdSyncList and Utils read through
 * PreferenceManager.
 */
public class PreferenceProvider {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
