/*
 * Wraps a visit type's name. getDisplayName shows the localized wp_videovisit_visit string for a
 * null or empty name, while the package-private getName gives the raw value, null included, for
 * Appointment to parcel.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * The kind of visit an appointment is.
 */
public class VisitType
{
    private final String name;

    public VisitType(String name)
    {
        this.name = name;
    }

    /**
     * The visit type's name, or a generic one when it has none.
     */
    public String getDisplayName(Context context)
    {
        return name == null || name.isEmpty() ? context.getString(R.string.wp_videovisit_visit) : name;
    }

    String getName()
    {
        return name;
    }
}
