package password;

/**
 * The id of the code sent for setting a password.
 */
public class PasswordSetSendData {
    /**
     * Null until the reply fills it; the code check sends this id back.
     */
    public String request_id;
}
