// Stand-in for the conference SDK's video view. It draws nothing itself; it tells the Callback (the
// activity that holds it) when it is resized, drawn and detached, as the SDK's view does.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class LmiDeviceManagerView extends View
{
    public interface Callback
    {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewTouchEvent(int touchUp, int touchCount, int touchPointX0, int touchPointY0);
    }

    private final Callback callback;
    private boolean paused;

    public LmiDeviceManagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        callback = context instanceof Callback ? (Callback) context : null;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (callback != null)
        {
            callback.LmiDeviceManagerViewResize(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (callback != null && !paused)
        {
            callback.LmiDeviceManagerViewRender();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (callback != null)
        {
            callback.LmiDeviceManagerViewRenderRelease();
        }
        super.onDetachedFromWindow();
    }

    public void onPause()
    {
        paused = true;
    }

    public void onResume()
    {
        paused = false;
    }
}
