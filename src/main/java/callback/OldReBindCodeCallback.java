package callback;

/**
 * The request for a code on the current phone of a rebind.
 */
public interface OldReBindCodeCallback extends ResultCallback {
}
