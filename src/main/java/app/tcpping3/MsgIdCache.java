package app.tcpping3;

import app.util.CoreUtils;

import com.quavatro.cyvozo.base.utils.common.func.Optional;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 消息id管理。
 *
 * <p>主要是为了处理收到重复消息的问题。
 *
 * <p>主要的思路是通过维护一个消息id的set缓存。
 *
 * <p>使用时：
 *
 * <ol>
 *   <li>在收到消息时，将消息的id丢进缓存。即 {@link #markSeen} 方法。并根据返回结果判断消息是否重复。
 *   <li>在发送消息时，注入缓存中 id 最大的消息的id。即 {@link #peekMax} 方法。
 * </ol>
 */
public class MsgIdCache {

    /**
     * Sorted largest first, so first() is the highest id and last() the lowest, which is the one
     * evicted when the cache is over cap.
     */
    public final SortedSet<Long> ids = new TreeSet<>(Collections.reverseOrder());

    public final int cap;

    public MsgIdCache(int cap) {
        // cap must be positive; with zero every new id would be evicted right after being added.
        CoreUtils.checkArgument(cap > 0);
        this.cap = cap;
    }

    /**
     * Empty when nothing has been seen yet; callers then add no max-id header.
     */
    public synchronized Optional<Long> peekMax() {
        return ids.isEmpty() ? Optional.empty() : Optional.of(ids.first());
    }

    /**
     * 尝试将指定 msgId 塞进缓存。
     *
     * @param msgId 消息id。
     *
     * @return 已存在则返回 true，反之返回 false。
     */
    public synchronized boolean markSeen(long msgId) {
        if (ids.contains(msgId)) {
            // 消息重复
            return true;
        }
        ids.add(msgId);
        // Keeps at most cap ids. An id lower than all kept ones is added and evicted at once, so
        // it is reported as new each time it arrives.
        if (ids.size() > cap) {
            // cap 已满，移除最小id
            ids.remove(ids.last());
        }
        return false;
    }

}
