package account;

/**
 * The session check's answer: the session id to keep and whether it is still valid.
 */
public class SessionCheckData {
    public String sid;
    /**
     * A primitive, so it reads false when the answer omits it.
     */
    public boolean valid;
}
