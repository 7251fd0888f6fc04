/*
 * Small shared helpers: closing a stream while ignoring IOException, one-line Base64 encoding, and
 * writing audit items to the Android log, where the tests read them back by AUDIT_TAG.
 */
package epic.mychart.android.library.utilities;

import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

import epic.mychart.android.library.general.AuditLogItem;

public class GeneralUtils
{
    public static final String AUDIT_TAG = "MyChartAudit";

    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            // Null is accepted so callers can pass a stream that was never opened. Only
            // IOException is swallowed; other exceptions still propagate.
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException e)
        {
            // Nothing more can be done with it.
        }
    }

    /**
     * Base64 of the first length bytes, on one line.
     */
    public static String base64Encode(byte[] data, int length)
    {
        return Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
    }

    /**
     * Writes the item to the Android log under AUDIT_TAG.
     */
    public static void logAudit(AuditLogItem item)
    {
        Log.i(AUDIT_TAG, item.toString());
    }
}
