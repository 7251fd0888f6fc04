/*
 * Runs one HTTP POST on a background thread and reports the outcome through ResultCallback.
 * executeRequest or executeSoapRequest stores the URL, body and headers and then starts the task.
 * onPreExecute may show an indeterminate progress dialog, and doInBackground returns either the
 * response text or a ServiceError. onPostExecute dismisses the dialog and calls onSuccess or
 * onFailure. Set showProgress and namespace before executing, because the task reads them once it
 * starts.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.customobjects.Organization;
import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Posts a request in the background and gives its answer to the callback on the main thread. A
 * cancelled task calls back nothing.
 */
public class CustomAsyncTask<T> extends AsyncTask<Void, Void, Object>
{
    /**
     * Each constant carries the path segment placed between the organisation's web service URL and
     * the method name.
     */
    public enum Namespace
    {
        MyChart_2013_Service("MyChart/2013/Service/");

        private final String path;

        Namespace(String path)
        {
            this.path = path;
        }
    }

    private final Context context;
    private final ResultCallback<T> callback;
    private boolean showProgress = true;
    private Namespace namespace = Namespace.MyChart_2013_Service;
    /**
     * Only onPreExecute sets this, on the main thread, and only dismissProgress clears it, so a
     * non-null value means a dialog is still up.
     */
    private ProgressDialog progressDialog;
    private String url;
    private String body;
    private Map<String, String> headers;

    /**
     * @param context an Activity shows the progress dialog; any other context shows none
     */
    public CustomAsyncTask(Context context, ResultCallback<T> callback)
    {
        this.context = context;
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

    public void setNamespace(Namespace namespace)
    {
        this.namespace = namespace;
    }

    /**
     * Posts the body to the organisation's web service, at the namespace's path plus method.
     */
    public void executeRequest(String method, String body, Organization organization)
    {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/xml; charset=utf-8");
        // With namespace MyChart_2013_Service and method GetX, the URL is the web service URL
        // followed by MyChart/2013/Service/GetX. The service URL is therefore expected to end with
        // a slash.
        executeSoapRequest(organization.getWebServiceUrl() + namespace.path + method, body, headers);
    }

    public void executeSoapRequest(String url, String body, Map<String, String> headers)
    {
        this.url = url;
        this.body = body;
        this.headers = headers;
        // An AsyncTask can be executed only once, so every request needs a new CustomAsyncTask.
        execute();
    }

    @Override
    protected void onPreExecute()
    {
        if (showProgress && context instanceof Activity)
        {
            progressDialog = ProgressDialog.show(context, null, null, true);
        }
    }

    /**
     * An HTTP error is a ServiceError, except a SOAP envelope, whose Fault the caller reads.
     */
    @Override
    protected Object doInBackground(Void... params)
    {
        ServiceError error = new ServiceError();
        // This is set before the try so that every failure, whether thrown or an HTTP status,
        // names the URL it came from.
        error.setSource(url);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // A status of 400 or above puts its body on the error stream, which may be null; that
            // is why the loop checks for null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; in != null && (read = in.read(buffer)) > 0; )
            {
                response.write(buffer, 0, read);
            }
            GeneralUtils.closeQuietly(in);
            // A 200 returns the text. A 500 with type application/soap+xml; charset=utf-8 also
            // returns the text, for the caller to parse. A 500 with any other type becomes the
            // ServiceError with message HTTP 500.
            if (code < 400 || (type != null && type.startsWith("application/soap+xml")))
            {
                return response.toString("UTF-8");
            }
            error.setMessage("HTTP " + code);
        }
        catch (Exception e)
        {
            // Covers connection failures such as a refused connection; the exception is kept on
            // the ServiceError so the callback can read it.
            error.setException(e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return error;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result)
    {
        dismissProgress();
        // onFailure may throw, and anything thrown by either callback is logged here instead of
        // reaching the main looper.
        try
        {
            if (result instanceof ServiceError)
            {
                callback.onFailure((ServiceError) result);
            }
            else
            {
                callback.onSuccess((T) result);
            }
        }
        catch (Throwable t)
        {
            Log.e("CustomAsyncTask", "Callback failed for " + url, t);
        }
    }

    @Override
    protected void onCancelled()
    {
        dismissProgress();
    }

    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
