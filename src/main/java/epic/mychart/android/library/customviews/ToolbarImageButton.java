/*
 * A two-state image button: setOn swaps between the drawable captured at construction and the one
 * loaded by setDrawableOff, and between two content descriptions. Set the off drawable and the off
 * description before the first setOn(false), because until then both are null.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A toolbar button with an on and an off look. It starts on, with the image the layout gives it.
 */
public class ToolbarImageButton extends ImageButton
{
    private final Drawable drawableOn;
    private Drawable drawableOff;
    private String contentDescriptionOn;
    private String contentDescriptionOff;

    public ToolbarImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // This is read right after super has applied the layout's image, so the on state keeps
        // that image.
        drawableOn = getDrawable();
    }

    public void setOn(boolean on)
    {
        setImageDrawable(on ? drawableOn : drawableOff);
        setContentDescription(on ? contentDescriptionOn : contentDescriptionOff);
    }

    public void setDrawableOff(int resId)
    {
        drawableOff = getContext().getDrawable(resId);
    }

    public void setContentDescriptionOn(String description)
    {
        contentDescriptionOn = description;
        // It is applied at once because the button starts in the on state.
        setContentDescription(description);
    }

    public void setContentDescriptionOff(String description)
    {
        contentDescriptionOff = description;
    }
}
