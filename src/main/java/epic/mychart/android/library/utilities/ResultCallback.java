/*
 * CustomAsyncTask calls exactly one of these for each finished, uncancelled request, and logs
 * anything either one throws.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * The result of a request, given on the main thread.
 */
public interface ResultCallback<T>
{
    void onSuccess(T result);

    void onFailure(ServiceError exception) throws Throwable;
}
