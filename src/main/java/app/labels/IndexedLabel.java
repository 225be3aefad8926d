package app.labels;

/**
 * An error as the user SDK reports it: a numeric code and its message.
 */
public class IndexedLabel {
    /**
     * index holds the SDK's numeric error code and label its message.
     */
    public int index;
    public String label;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
