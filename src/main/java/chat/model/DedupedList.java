package chat.model;

import java.util.List;

/**
 * Messages left after those already stored were taken out, with the count before that.
 */
public class DedupedList<T> {
    public final List<T> dataAfterUniq;
    /**
     * Can exceed dataAfterUniq's size, e.g. 20 fetched with 5 already stored leaves 15.
     */
    public final int sizeBeforeUniq;

    public DedupedList(List<T> dataAfterUniq, int sizeBeforeUniq) {
        this.dataAfterUniq = dataAfterUniq;
        this.sizeBeforeUniq = sizeBeforeUniq;
    }
}
