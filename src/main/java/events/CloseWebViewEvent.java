package events;

/** Posted on EventBus to close the open web page (SupH5Activity). */
public class CloseWebViewEvent {
}
