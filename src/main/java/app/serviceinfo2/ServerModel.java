package app.serviceinfo2;

import java.util.Objects;

/**
 * One entry of the ServiceInfo table: a key and its URL. Equal when both are equal.
 */
public class ServerModel implements Cloneable {
    public String key;
    public String url;

    @Override
    public ServerModel clone() {
        // Builds a new object instead of calling super.clone, so no CloneNotSupportedException can
        // arise; the strings are shared.
        ServerModel copy = new ServerModel();
        copy.key = key;
        copy.url = url;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerModel)) return false;
        ServerModel that = (ServerModel) o;
        // Objects.equals lets a null key or url equal another null.
        return Objects.equals(key, that.key) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, url);
    }
}
