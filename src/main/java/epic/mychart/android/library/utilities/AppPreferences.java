/*
 * Wraps one private SharedPreferences file, opened from the application context so no activity is
 * held. Reading or writing before initialize throws NullPointerException. putString applies
 * asynchronously, yet a following getString already sees the new value.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The app calls initialize once before anything reads them.
 */
public class AppPreferences
{
    private static SharedPreferences preferences;

    public static void initialize(Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences("MyChartPreferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }
}
