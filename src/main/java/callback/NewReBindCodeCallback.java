package callback;

/**
 * The request for a code on the new phone of a rebind.
 */
public interface NewReBindCodeCallback extends ResultCallback {
}
