/*
 * buildRequest writes every request body as a flat XML element named after the request, whose
 * children are Dat, VideoKey, an optional Status, IsExternal and OrganizationID. send posts that
 * body through a CustomAsyncTask to the current organisation with the caller's callback. The two
 * callback interfaces add nothing to ResultCallback<String>; they only give each call its own
 * type.
 */
package epic.mychart.android.library.telemedicine;

import android.content.Context;
import android.text.TextUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;

/**
 * The video visit's requests to the current organisation's web service.
 */
public class TelemedicineUtil
{
    public interface ConnectionStatusCallback extends ResultCallback<String>
    {
    }

    public interface HangUpCallback extends ResultCallback<String>
    {
    }

    /**
     * Tells the server that this device joined the visit's call. The answer is a
     * SetConnectionStatusResponse with a Status.
     */
    public static void setConnectionStatus(Appointment appointment, String videoKey, ConnectionStatusCallback callback)
    {
        send("Telemedicine/SetConnectionStatus", buildRequest("SetConnectionStatusRequest", appointment.getDat(), videoKey, null,
                appointment.isExternal(), appointment.getOrganization().getOrganizationId()), callback);
    }

    public static void endVideoVisit(Appointment appointment, String videoKey, HangUpCallback callback)
    {
        send("Telemedicine/EndVideoVisit", buildRequest("EndVideoVisitRequest", appointment.getDat(), videoKey, null,
                appointment.isExternal(), appointment.getOrganization().getOrganizationId()), callback);
    }

    /**
     * The body of a Telemedicine/SetStreamingStatus request.
     */
    public static String buildSetStreamingStatusRequest(String dat, String videoKey, String status, Context context, boolean isExternal, String organizationId)
    {
        return buildRequest("SetStreamingStatusRequest", dat, videoKey, status, isExternal, organizationId);
    }

    /**
     * Posts the body to the current organisation, showing no progress.
     */
    static void send(String method, String body, ResultCallback<String> callback)
    {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(null, callback);
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        task.executeRequest(method, body, AppConstants.getCurrentOrganization());
    }

    /**
     * A null status is left out.
     */
    private static String buildRequest(String name, String dat, String videoKey, String status, boolean isExternal, String organizationId)
    {
        // Names and values alternate: even indexes hold tag names and odd indexes hold their
        // values, and this order is the order of the children in the body.
        String[] fields = { "Dat", dat, "VideoKey", videoKey, "Status", status, "IsExternal", Boolean.toString(isExternal), "OrganizationID", organizationId };
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        for (int i = 0; i < fields.length; i += 2)
        {
            // Skipping null values is what drops Status from the connection and end-visit
            // requests; a null id or key is dropped the same way.
            if (fields[i + 1] != null)
            {
                // htmlEncode escapes characters such as < and &, so a value cannot break the XML
                // around it.
                xml.append('<').append(fields[i]).append('>').append(TextUtils.htmlEncode(fields[i + 1])).append("</").append(fields[i]).append('>');
            }
        }
        // Example: SetConnectionStatusRequest with dat D, key K, external false and org O gives
        // <SetConnectionStatusRequest><Dat>D</Dat><VideoKey>K</VideoKey><IsExternal>false</IsExternal><OrganizationID>O</OrganizationID></SetConnectionStatusRequest>.
        return xml.append("</").append(name).append('>').toString();
    }
}
