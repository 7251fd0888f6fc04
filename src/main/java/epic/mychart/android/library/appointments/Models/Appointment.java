/*
 * Immutable visit data that moves between components as a Parcelable. writeToParcel puts the
 * strings in one array and the two flags in another, and CREATOR reads them back in the same
 * order. From them it rebuilds the Organization, VisitType and Provider. Those three objects hold
 * only the strings written here, so the rebuilt appointment matches the one that was written.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Organization;

/**
 * An appointment as the visit screen needs it.
 */
public class Appointment implements Parcelable
{
    private final String dat;
    private final boolean external;
    private final Organization organization;
    private final boolean scheduledVisit;
    private final VisitType visitType;
    private final Provider provider;

    /**
     * @param dat the appointment's identifier on the web service
     * @param external whether the appointment belongs to another organisation
     * @param scheduledVisit false for a test video
     */
    public Appointment(String dat, boolean external, Organization organization, boolean scheduledVisit, VisitType visitType, Provider provider)
    {
        this.dat = dat;
        this.external = external;
        this.organization = organization;
        this.scheduledVisit = scheduledVisit;
        this.visitType = visitType;
        this.provider = provider;
    }

    public String getDat()
    {
        return dat;
    }

    public boolean isExternal()
    {
        return external;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public boolean isScheduledVisit()
    {
        return scheduledVisit;
    }

    public VisitType getVisitType()
    {
        return visitType;
    }

    public Provider getProvider()
    {
        return provider;
    }

    @Override
    public int describeContents()
    {
        // Nothing here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order matters: 0 is dat, 1 the organisation id, 2 the web service URL, 3 the visit
        // type's raw name and 4 the provider's name. createFromParcel reads by these same indexes.
        dest.writeStringArray(new String[] { dat, organization.getOrganizationId(), organization.getWebServiceUrl(), visitType.getName(),
                provider.getName() });
        // flags[0] is external and flags[1] is scheduledVisit; on reading, they fill the second
        // and fourth constructor arguments.
        dest.writeBooleanArray(new boolean[] { external, scheduledVisit });
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>()
    {
        @Override
        public Appointment createFromParcel(Parcel source)
        {
            String[] values = source.createStringArray();
            boolean[] flags = source.createBooleanArray();
            return new Appointment(values[0], flags[0], new Organization(values[1], values[2]), flags[1], new VisitType(values[3]),
                    new Provider(values[4]));
        }

        @Override
        public Appointment[] newArray(int size)
        {
            return new Appointment[size];
        }
    };
}
