/*
 * Keeps the signed-in organisation and user in static fields shared across the whole process. Each
 * getter returns null until its setter has run, and a later set simply replaces the value.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.Organization;

/**
 * Who is signed in, and with which organisation. The app sets both after its login.
 */
public class AppConstants
{
    private static Organization currentOrganization;
    private static String currentUser;

    public static Organization getCurrentOrganization()
    {
        return currentOrganization;
    }

    public static void setCurrentOrganization(Organization organization)
    {
        currentOrganization = organization;
    }

    /**
     * The signed-in user's account ID.
     */
    public static String getCurrentUser()
    {
        return currentUser;
    }

    public static void setCurrentUser(String user)
    {
        currentUser = user;
    }
}
