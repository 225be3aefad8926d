package callback;

/**
 * The check of the code sent to the current phone in a rebind: the sequence id that the request
 * for the new phone's code carries (seq_id).
 */
public class OldCheckResult {
    /**
     * Handed on as it came to the request for the new phone's code.
     */
    public String seq_id;
}
