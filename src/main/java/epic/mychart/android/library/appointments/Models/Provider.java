/*
 * Holds a provider's name, set once at construction; Appointment parcels a Provider by this name
 * alone.
 */
package epic.mychart.android.library.appointments.Models;

/**
 * The provider an appointment is with.
 */
public class Provider
{
    private final String name;

    public Provider(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
