package sendcode;

/**
 * The id of a code the server sent; the check of that code carries it.
 */
public class SendCodeData {
    /**
     * Null until filled; CodeCheckData's code_request_id carries it back.
     */
    public String request_id;
}
