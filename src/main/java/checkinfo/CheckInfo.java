package checkinfo;

import request.CodeCheckData;

/**
 * An extra check sent with a request, e.g. "code_check" with the code that answers a server's
 * challenge.
 */
public class CheckInfo {
    /**
     * Names the check this carries, e.g. "code_check" with code_check set.
     */
    public String check_type;
    public String request_token;
    public CodeCheckData code_check;
}
