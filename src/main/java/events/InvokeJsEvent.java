package events;

/** Posted on EventBus when the web page's script calls YMFlutter.postMessage. */
public class InvokeJsEvent {
    /**
     * The script's message name and its data string, kept as passed.
     */
    public final String message;
    public final String data;

    public InvokeJsEvent(String message, String data) {
        this.message = message;
        this.data = data;
    }
}
