/*
 * Holds string constants used as keys: request field names for login, registration, profile
 * updates, blocking and messaging, the keys of a response's data and error parts, action strings,
 * and the field names of current-user and chat-message records. Many constants in different groups
 * hold the same text, such as Ap_Email or Am_Thread_ID, so each group can be edited on its own.
 * Renaming a constant leaves its key text unchanged.
 */
package mtc.ps.openheart.settings;

/**
 * Has only constants, so its members are read statically and no instance is needed.
 */
public class K {
    /**
     * DEVICE_TYPE pairs with the codes IOS_TYPE and ANDROID_TYPE, which are strings rather than
     * ints, so compare them with equals.
     */
    public static final String NEW_TOKEN = "New_Token";
    public  static  final String DEVICE_TYPE = "Device_Type";
    public  static  final String IOS_TYPE = "1";
    public  static  final String ANDROID_TYPE = "0";
    public  static final String LOGIN_EMAIL = "Username";

    public  static final String LOGIN_PASSWORD = "Password";
    /**
     * Registration keys all carry the Ap_ prefix; REGISTER_DEVICE_TYPE and REGISTER_FCM_TOKEN hold
     * the same text as C_U_DEVICE_TYPE and C_U_FCM_TOKEN.
     */
    public  static final String REGISTER_NAME ="Ap_Name";
    public  static final String REGISTER_EMAIL ="Ap_Email";
    public  static final String REGISTER_PASSWORD ="Ap_Password";
    public  static final String REGISTER_MOBILE ="Ap_Mobile";
    public  static final String REGISTER_DOB ="Ap_Dob";
    public  static final String REGISTER_GENDER ="Ap_Gender";

    public  static final String REGISTER_DEVICE_TYPE ="Ap_Device_Type";
    public  static final String REGISTER_FCM_TOKEN =  "Ap_TokenID";
    /**
     * UPDATE_PASSWORD and UPDATE_NEW_PASSWORD differ only by the New_ prefix, so the current and
     * the new value go under distinct keys.
     */
    public  static final String UPDATE_PASSWORD ="Ap_Password";

    /**
     * Each new-value key is its plain Ap_ key with New_ in front; UPDATE_NEW_NICK_NAME is built on
     * Ap_Name, the same key as REGISTER_NAME.
     */
    public  static final String UPDATE_NEW_EMAIL ="New_Ap_Email";
    public  static final String UPDATE_NEW_PASSWORD ="New_Ap_Password";
    public  static final String UPDATE_NEW_DOB ="New_Ap_Dob";
    public  static final String UPDATE_NEW_GENDER ="New_Ap_Gender";
    public  static final String UPDATE_NEW_NICK_NAME ="New_Ap_Name";

    /**
     * The messaging, blocking and start-message groups each repeat the Ap_Email and Ap_Password
     * keys under their own constant names.
     */
    public  static final String SEND_MESSAGE_C_U_EMAIL = "Ap_Email";

    public  static final String UPDATE_EMAIL = "Ap_Email";

    public  static final String SEND_MESSAGE_C_U_PASSWORD = "Ap_Password";

    //block Contact

    public  static final String BLOCK_EMAIL = "Ap_Email";
    public  static final String BLOCK_PASSWORD = "Ap_Password";
    /**
     * BLOCK_USER_ID is the only key in this group not shared with another group.
     */
    public  static final String BLOCK_USER_ID = "Ap_Ban_User_ID";
    // ANSWERS:
    public  static final String R_DATA = "Data";
    /**
     * R_E_M_ID and R_E_ID are the error message and error id keys that sit beside Data.
     */
    public  static final String R_E_M_ID = "ErrorMessage";
    public  static final String R_E_ID = "ErrorId";

    /**
     * Message keys use the Am_ prefix; T pairs with the TO constants and F with the FROM
     * constants.
     */
    public  static final String SEND_MESSAGE_TO_USER_ID = "Am_T_User_ID";
    public  static final String SEND_MESSAGE_THREAD_ID = "Am_Thread_ID";
    public  static final String SEND_MESSAGE_FROM_USER_ID = "Am_F_User_ID";
    /**
     * The text is spelled Am_Messgae, and the same text appears in START_MESSAGE_MESSAGE and
     * MESSAGE_MESSAGE, so a change has to go to all three.
     */
    public  static final String SEND_MESSAGE_MESSAGE  = "Am_Messgae";

    //Set Start Message
    public  static final String START_MESSAGE_C_U_EMAIL = "Ap_Email";
    public  static final String START_MESSAGE_C_U_PASSWORD = "Ap_Password";
    public  static final String START_MESSAGE_MESSAGE = "Am_Messgae";
    /**
     * Lower and upper bounds of the age range, under two separate keys.
     */
    public  static final String START_MESSAGE_RANGE_FROM = "Am_From_Age";
    public  static final String START_MESSAGE_RANGE_TO = "Am_To_Age";
    public  static final String START_MESSAGE_FROM_USER_ID = "Am_F_User_ID";
    public  static final String START_MESSAGE_THREAD_ID = "Am_Thread_ID";
    // Chat
    public static final String DISPLAY_MESSAGE_CHAT_ACTION ="mtc.ps.openheart.CHAT_MESSAGE";

    /**
     * The prefix of these action strings matches this package name.
     */
    public static final String DISPLAY_MESSAGE_DELEVERD_ACTION ="mtc.ps.openheart.DISPLAY_MESSAGE_DELEVERD";
    public static final String DISPLAY_MESSAGE_READED_ACTION ="mtc.ps.openheart.DISPLAY_MESSAGE_READED";


    //current user
    public static final String C_U_ID = "id";
    /**
     * C_U_ID is the only lowercase key here, and C_U_AGE (Ap_Dob_Age) is a separate key from
     * C_U_DOB.
     */
    public static final String C_U_LAST_ACTICITY = "Ap_Last_Activity";
    public static final String C_U_MOBILE = "Ap_Mobile";
    public static final String C_U_DOB = "Ap_Dob";
    public static final String C_U_GUID = "Ap_Usr_GUID";
    public static final String C_U_NAME = "Ap_Name";
    public static final String C_U_EMAIL = "Ap_Email";
    public static final String C_U_GENDER ="Ap_Gender";
    public static final String C_U_AGE = "Ap_Dob_Age";
    public static final String C_U_IMAGE_URL = "Ap_Avatar";
    public static final String C_U_LAT = "Ap_Lat";
    public static final String C_U_LONG = "Ap_Long";
    public static final String C_U_PASSWORD = "Ap_Password";
    /**
     * The _LABLE keys sit beside the raw Ap_Device_Type and Ap_Gender keys.
     */
    public static final String C_U_DEVICE_TYPE_LABLE = "Ap_Device_Type_Label";
    public static final String C_U_DEVICE_TYPE = "Ap_Device_Type";
    public static final String C_U_GENDER_LABLE = "Ap_Gender_Label";
    public static final String C_U_FCM_TOKEN = "Ap_TokenID";
    public static final String C_U_FACEBOOK_ID = "Ap_Facebook_ID";



    //Chat thread
    public static final String MESSAGE_RECORD_DATE = "Am_Record_Date";
    /**
     * MESSAGE_READ_LABLE and MESSAGE_DELIVERED_LABLE are the label keys that go with Am_Read and
     * Am_Delivered.
     */
    public static final String MESSAGE_IS_READED = "Am_Read";
    public static final String MESSAGE_IS_DELEVERD = "Am_Delivered";
    public static final String MESSAGE_THREAD_ID = "Am_Thread_ID";
    public static final String MESSAGE_MESSAGE = "Am_Messgae";
    public static final String MESSAGE_FROM_USER_NAME = "Am_F_User_Name";
    public static final String MESSAGE_TO_USER_ID ="Am_T_User_ID";
    public static final String MESSAGE_FROM_USER_ID = "Am_F_User_ID";
    public static final String MESSAGE_TO_USER_NAME ="Am_T_User_Avatar";
    public static final String MESSAGE_READ_LABLE = "Am_Read_Label";
    public static final String MESSAGE_DELIVERED_LABLE ="Am_Delivered_Label";

}
