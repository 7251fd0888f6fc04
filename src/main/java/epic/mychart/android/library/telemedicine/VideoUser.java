/*
 * An immutable username and password pair; InitVideoResponse writes both to its parcel after a 1
 * marker and reads them back in the same order.
 */
package epic.mychart.android.library.telemedicine;

/**
 * The conference portal account of a visit.
 */
public class VideoUser
{
    private final String username;
    private final String password;

    public VideoUser(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
