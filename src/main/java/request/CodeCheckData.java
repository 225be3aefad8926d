package request;

/**
 * The code a user typed and the id of the code request it answers.
 */
public class CodeCheckData {
    /**
     * code_request_id carries the request_id that came back when the code was sent.
     */
    public String code;
    public String code_request_id;
}
