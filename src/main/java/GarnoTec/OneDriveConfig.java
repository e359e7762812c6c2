package GarnoTec;

/**
 * The service address and the drive settings of a connection.
 */
public class OneDriveConfig {

    public static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/v1.0/";

    /**
     * The Graph address every request URL starts with.
     */
    public static String baseUrl = DEFAULT_BASE_URL;

    private String driveId;

    /**
     * Takes the BaseUrl connection property when it is set.
     */
    public static void configure(Settings options, Settings properties) {
        String url = properties.get("BaseUrl");
        baseUrl = TextUtil.isNullOrEmpty(url) ? DEFAULT_BASE_URL : url;
    }

    /**
     * True when the connection authenticates as an application, not as a user.
     */
    public static boolean isAppOnlyAuth(Settings properties) {
        return TextUtil.equalsIgnoreCase(properties.get("OAuthGrantType"), "CLIENT")
                || TextUtil.equalsIgnoreCase(properties.get("AuthScheme"), "AzureServicePrincipal");
    }

    public void load(Settings properties) {
        driveId = properties.get("DriveId");
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }
}
