/*
 * Builds server endpoint addresses once, at class load, by joining fixed paths onto a base domain
 * read from the openheart.server system property.
 */
package mtc.ps.openheart.settings;

public class Config {
    /**
     * Read only at class initialization, so the property must be set before Config is first used,
     * and it must end with a slash because the paths are joined without one.
     */
    public static final String Base_Domain_URL = System.getProperty("openheart.server", "https://cp.gateway.example/");
    public static final String Base_URL = Base_Domain_URL+"gateway.asmx/";

    public static final String SGIN_UP_URL = Base_URL+"Register_App_Account";
    public static final String UPLOAD_PIC_FOR_USER_URL = Base_URL+"Update_App_Account_Avatar_Base64";
    public static final String LGOIN_URL = Base_URL + "UserLoginAndroid";
    public static final String LGOIN_FACEBOOK_URL = Base_URL + "Facebook_App_Login";
    public static final String SEND_MESSAGE_URL = Base_URL + "Send_App_Message";
    public static final String START_NEW_MESSAGE_URL = Base_URL + "Start_App_Message";
    public static final String UPDATE_PROFILE_URL = Base_URL + "Update_App_Account_Profile";
    public static final String UPDATE_MESSAGE_STATUS_URL = Base_URL + "Update_Message_Status";
    public static final String BLOK_UNBLOCK_URL = Base_URL + "Ban_App_Account";
    public static final String LOAD_IMAGE_USER_URL = Base_Domain_URL+"GetUserImage.aspx?userid=";

}
