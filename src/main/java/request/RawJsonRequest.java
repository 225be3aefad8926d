package request;

/**
 * A request whose body is the given JSON text as it is, instead of its fields.
 */
public class RawJsonRequest {
    /**
     * Transient keeps the text out of Gson's field mapping; fieldsOf reads it directly instead.
     */
    public final transient String rawJson;

    public RawJsonRequest(String rawJson) {
        this.rawJson = rawJson;
    }
}
