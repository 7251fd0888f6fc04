/*
 * An immutable pair of organisation id and web service URL. Appointment parcels both strings and
 * rebuilds an Organization from them, and TelemedicineUtil names the organisation in its requests
 * by the id.
 */
package epic.mychart.android.library.customobjects;

/**
 * A healthcare organisation and the URL of its web service.
 */
public class Organization
{
    private final String organizationId;
    private final String webServiceUrl;

    /**
     * @param webServiceUrl the service's base URL, ending with a slash
     */
    public Organization(String organizationId, String webServiceUrl)
    {
        this.organizationId = organizationId;
        this.webServiceUrl = webServiceUrl;
    }

    public String getOrganizationId()
    {
        return organizationId;
    }

    public String getWebServiceUrl()
    {
        return webServiceUrl;
    }
}
