/*
 * A started Service that allows no binding. Each start builds the request body from the intent's
 * extras, posts it, and stops itself for that start id whether the send succeeds or fails.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.ResultCallback;

/**
 * Sends one streaming status from its streamingstatus* extras, so that it still goes out while the
 * visit's activity is in the background, then stops itself.
 */
public class StreamingStatusService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // A missing status extra becomes 0, which is Undefined's value in VideoStreamStatus.
        String body = TelemedicineUtil.buildSetStreamingStatusRequest(intent.getStringExtra("streamingstatusdat"), intent.getStringExtra("streamingstatusvideokey"),
                Integer.toString(intent.getIntExtra("streamingstatusvalue", 0)), this, intent.getBooleanExtra("streamingstatusisexternal", false),
                intent.getStringExtra("streamingstatusorgid"));
        TelemedicineUtil.send("Telemedicine/SetStreamingStatus", body, new ResultCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // stopSelf with this start id stops the service only if no newer start has
                // arrived, so sends that overlap can each finish.
                stopSelf(startId);
            }

            @Override
            public void onFailure(ServiceError exception)
            {
                stopSelf(startId);
            }
        });
        // The service is not restarted after its process is killed, so a status still in flight
        // then is not sent again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
