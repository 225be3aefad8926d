/*
 * List helpers. map and filter return new lists. The Conversation helpers merge fields from one
 * list into another by matching targetId, pick entries that have a draft or a local last message,
 * drop entries by targetId, or collect targetIds. The merge and remove helpers change the origins
 * list and its items in place and return that same list.
 */
package app.util7;

import android.text.TextUtils;

import app.im.model.Conversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 集合辅助工具
 */
public class ListOps {

    /**
     * A callback with a single method, used as a mapping function and, with Boolean results, as a
     * predicate.
     */
    public static interface Converter<T, R> {

        R call(T input);
    }

    /**
     * A null or empty input gives a new empty list; otherwise the results keep the input order.
     */
    public static <T, R> List<R> map(List<T> list, Converter<T, R> converter) {
        List<R> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (T entry : list) {
                result.add(converter.call(entry));
            }
        }
        return result;
    }

    public static <T> List<T> filter(List<T> list, Converter<T, Boolean> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T t : list) {
                // The Boolean result is unboxed, so a converter that returns null throws here.
                if (filter.call(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Every origin whose targetId equals an other's takes that other's versionId, updateTime and
     * draft; when targetIds repeat in others, the later entry wins.
     */
    public static <T extends Conversation<?, ?>> List<T> mergeVersions(List<T> origins, List<T> others) {
        for (T other : others) {
            for (T local : origins) {
                if (local.targetId == other.targetId) {
                    local.versionId = other.versionId;
                    local.updateTime = other.updateTime;
                    local.draft = other.draft;
                }
            }
        }
        return origins;
    }

    /**
     * Drafts are copied only when non-empty, so an empty draft in others never clears a local one.
     */
    public static <T extends Conversation<?, ?>> List<T> mergeDrafts(List<T> origins, List<T> others) {
        for (T other : others) {
            for (T local : origins) {
                if (local.targetId == other.targetId) {
                    if (!TextUtils.isEmpty(other.draft)) {
                        local.draft = other.draft;
                    }
                }
            }
        }
        return origins;
    }

    public static <T extends Conversation<?, ?>> List<T> filterDrafts(List<T> others) {
        List<T> result = new ArrayList<>();
        for (T other : others) {
            if (!TextUtils.isEmpty(other.draft)) {
                result.add(other);
            }
        }
        return result;
    }

    public static <T extends Conversation<?, ?>> List<T> filterLocal(List<T> others) {
        List<T> result = new ArrayList<>();
        for (T other : others) {
            if (other.isLastMsgLocal) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * Matches are removed through the iterator, so the list is changed without breaking the
     * iteration; all origins with a given targetId are removed.
     */
    public static <T extends Conversation<?, ?>> List<T> removeByTargetIds(List<T> origins, List<T> others) {
        for (T other : others) {
            Iterator<T> iterator = origins.iterator();
            while (iterator.hasNext()) {
                T local = iterator.next();
                if (local.targetId == other.targetId) {
                    iterator.remove();
                }
            }
        }

        return origins;
    }

    public static <T extends Conversation<?, ?>> List<T> mergeLastMessages(List<T> origins, List<T> others) {
        for (T other : others) {
            for (T local : origins) {
                if (local.targetId == other.targetId) {
                    // Equal versions also overwrite: a local versionId of 5 takes the other's
                    // last-message fields when the other has 5 or more, and keeps its own when the
                    // other has 4. versionId itself is not copied.
                    if (local.versionId <= other.versionId) {
                        local.lastMsgStatus = other.lastMsgStatus;
                        local.isLastMsgLocal = other.isLastMsgLocal;
                        local.lasMsgContent = other.lasMsgContent;
                        local.lastMsgContentType = other.lastMsgContentType;
                        local.lastMsgId = other.lastMsgId;
                        local.updateTime = other.updateTime;
                    }
                }
            }
        }
        return origins;
    }

    public static <T extends Conversation<?, ?>> List<Long> extractTargetIds(List<T> entries) {
        List<Long> ids = new ArrayList<>();
        for (T entry : entries) {
            ids.add(entry.targetId);
        }
        return ids;
    }
}
