package account;

/**
 * The account status check's answer: whether the account supports the target (e.g. "password":
 * a password is set). The server may send it as true/false or 1/0.
 */
public class CheckTypeData {
    /**
     * A Boolean rather than a boolean, so it is null when the answer omits it.
     */
    public Boolean check_type;
}
