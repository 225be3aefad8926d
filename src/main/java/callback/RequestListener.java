package callback;

import app.obronix.progress.ProgressListener;

/**
 * A {@link ResponseCallback} that also hears when an upload starts and how far it got.
 */
public interface RequestListener<T> extends ResponseCallback<T>, ProgressListener {
}
