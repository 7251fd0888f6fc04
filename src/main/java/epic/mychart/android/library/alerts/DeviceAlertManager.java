/*
 * Holds the one instance of the class, built when the class loads and reached through getInstance.
 * register hands the user to AppPreferences under the public ALERT_USER_KEY.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.utilities.AppPreferences;

/**
 * Keeps which user this device takes alerts for.
 */
public class DeviceAlertManager
{
    public static final String ALERT_USER_KEY = "DeviceAlertUser";

    private static final DeviceAlertManager instance = new DeviceAlertManager();

    public static DeviceAlertManager getInstance()
    {
        return instance;
    }

    public void register(Context context, String user)
    {
        AppPreferences.putString(ALERT_USER_KEY, user);
    }
}
