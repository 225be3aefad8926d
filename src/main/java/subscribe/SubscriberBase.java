/*
 * Base type that holds only the immutable subscription key.
 */
package subscribe;

public abstract class SubscriberBase {

    public final String subscribeKey;

    public SubscriberBase(String subscribeKey) {
        this.subscribeKey = subscribeKey;
    }

}
