/*
 * Two device helpers. One copies a stream into the app's private files folder, reusing an existing
 * copy unless told to overwrite. The other checks the package manager for the back and front
 * camera features.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceUtil
{
    /**
     * Copies the stream into the app's files folder. An existing file is kept unless overwrite.
     * @return the file's path, or null when it could not be written
     */
    public static String copyStreamToFile(InputStream in, String name, boolean overwrite, Context context)
    {
        File file = new File(context.getFilesDir(), name);
        // Returning early skips reading the stream at all. The caller always owns and closes the
        // stream, because it is never closed here.
        if (file.exists() && !overwrite)
        {
            return file.getPath();
        }

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, read);
            }
            return file.getPath();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            GeneralUtils.closeQuietly(out);
        }
    }

    /**
     * True when the device has both a front and a back camera.
     */
    public static boolean hasMultipleCameras(Context context)
    {
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
