/*
 * Gives titled screens one lifecycle: subclasses supply the layout and the hooks for loading,
 * saving and restoring, and the base class calls them at fixed points. State can come back two
 * ways: a Bundle through saveState and restoreState, and a live object through getRetainedState
 * and restoreRetainedState. Confirm dialogs report their three outcomes to no-op hooks that
 * subclasses override. Error alerts can finish the screen when they close.
 */
package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;

/**
 * A screen with a title. After the subclass's onCreate it sets the layout, sets up the views,
 * restores saved and retained state, and then shows or loads its data.
 */
public abstract class TitledMyChartActivity extends Activity
{
    protected abstract int getLayoutId();

    /**
     * Asked on a restart: true loads the data again.
     */
    protected abstract boolean needsReload();

    protected abstract boolean hasLoadedData();

    protected abstract void onDataLoaded();

    protected abstract void setupViews();

    protected abstract void loadData();

    protected abstract Object getRetainedState();

    protected abstract void saveState(Bundle savedInstanceState);

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract boolean usesRetainedState();

    protected abstract boolean restoreRetainedState(Object resultData);

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // This runs in onPostCreate, after the subclass's onCreate, so the layout is in place
        // before setupViews runs.
        setContentView(getLayoutId());
        setupViews();
        // The bundle is null on a fresh start, so only a recreated activity restores Bundle state.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        // This is non-null only after a configuration change, when it holds what
        // onRetainNonConfigurationInstance returned in the previous instance.
        if (usesRetainedState() && getLastNonConfigurationInstance() != null)
        {
            restoreRetainedState(getLastNonConfigurationInstance());
        }
        // The check comes after both restores, so data brought back by either of them is shown
        // rather than fetched again.
        if (hasLoadedData())
        {
            onDataLoaded();
        }
        else
        {
            loadData();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onRestart runs when a stopped screen comes back, not on first creation, so a screen
        // returning from the background loads again only when needsReload says so.
        if (needsReload())
        {
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The superclass saves view state first, and then the subclass adds its keys to the same
        // bundle that restoreState later receives.
        saveState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return getRetainedState();
    }

    /**
     * Asks a yes or no question. The message is formatted with args.
     */
    public void showConfirmDialog(int messageID, int titleID, int yesButtonID, int noButtonID, Object... args)
    {
        // Cancelling, such as with the back button, reaches its own hook, so a subclass can tell a
        // dismissal apart from a No.
        new AlertDialog.Builder(this)
                .setTitle(titleID)
                .setMessage(getString(messageID, args))
                .setPositiveButton(yesButtonID, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onConfirmDialogAccepted();
                    }
                })
                .setNegativeButton(noButtonID, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onConfirmDialogDeclined();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onConfirmDialogDismissed();
                    }
                })
                .show();
    }

    protected void onConfirmDialogAccepted()
    {
    }

    protected void onConfirmDialogDeclined()
    {
    }

    protected void onConfirmDialogDismissed()
    {
    }

    /**
     * An alert with an OK button. With finish, closing it finishes the activity.
     */
    public void showErrorAlert(int messageId, int titleId, boolean finish)
    {
        showAlert(getString(messageId), getString(titleId), finish);
    }

    /**
     * The error alert with the error's message, or a generic one when it has none.
     */
    public void handleServiceError(ServiceError error, boolean finish)
    {
        String message = error.getMessage();
        // Example: an error with neither a message nor an exception gives null here, so the alert
        // shows wp_generic_servererror.
        showAlert(message != null ? message : getString(R.string.wp_generic_servererror), getString(R.string.wp_generic_errortitle), finish);
    }

    public void showHeaderMessage(String message)
    {
        setTitle(message);
    }

    private void showAlert(String message, String title, final boolean finish)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The listener runs on every dismissal, by OK or otherwise, so with finish
                        // set the screen closes however the alert goes away.
                        if (finish)
                        {
                            finish();
                        }
                    }
                })
                .show();
    }
}
