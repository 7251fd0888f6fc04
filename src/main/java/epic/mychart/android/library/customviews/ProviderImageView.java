/*
 * An ImageView inflated from layout XML. setProvider always shows the same placeholder drawable
 * and uses the given name as its accessibility text.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Provider;

/**
 * A provider's portrait.
 */
public class ProviderImageView extends ImageView
{
    public ProviderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the placeholder portrait, described by the provider's name.
     */
    public void setProvider(Provider provider, String name)
    {
        setImageResource(R.drawable.wp_provider_placeholder);
        // Screen readers announce this text, since the picture itself carries no words.
        setContentDescription(name);
    }
}
