/*
 * Shared string and integer constants: a notification channel's ID, name and description, two
 * request codes, and key names for pending registration fields and stored card holder details.
 */
package ge.vlad.vladsupermarket;

public class Constants {
    public static final String NOTIFICATION_CHANNEL_ID = "254659";
    public static final String NOTIFICATION_CHANNEL_NAME = "Vlad Supermarket notification channel";
    public static final String NOTIFICATION_CHANNEL_DESC = "This is Vlad Supermarkets' notification channel";

    /**
     * Kept different from REQUEST_CODE_REGISTER (910) so that results for the two requests can be
     * told apart.
     */
    public static int REQUEST_CODE_CAMERA_STORAGE = 909;


    public static final String PENDING_NAME = "PENDING_NAME";
    public static final String PENDING_SURNAME = "PENDING_SURNAME";
    public static final String PENDING_CODE = "PENDING_CODE";
    public static int REQUEST_CODE_REGISTER = 910;


    public static String PREF_FILE = "ge.vlad.vladsupermarket.PREFERENCE_FILE_KEY";
    public static String CARD_HOLDER_NAME = "CARD_HOLDER_NAME";
    public static String CARD_HOLDER_LAST_NAME = "CARD_HOLDER_LAST_NAME";
    public static String CARD_HOLDER_CARD_NUMBER = "CARD_HOLDER_CARD_NUMBER";
}
