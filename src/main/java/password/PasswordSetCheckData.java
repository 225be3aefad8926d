package password;

/**
 * The token that a checked password-set code gives; setting the password sends it.
 */
public class PasswordSetCheckData {
    /**
     * Null until the reply fills it; nothing here checks that it is set.
     */
    public String token;
}
