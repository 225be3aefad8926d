/*
 * Keeps one ConnectionChannel per type string in a concurrent map and tells registered listeners
 * about additions and removals. Reads return copies of the map, so callers iterate a snapshot that
 * later changes do not affect. add, remove and clear are synchronized, so their map changes and
 * notifications never interleave with one another.
 */
package app.tasks;

import app.connection.ConnectionChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.util.CoreUtils;

/**
 * 通讯器注册器, 用于存储和维护当前存活( 或有效 )的通讯器实例信息;
 */
public class TaskRegistry {
    public final ConcurrentHashMap<String, ConnectionChannel> tasks;
    public final CopyOnWriteArraySet<Listener> listeners;

    public TaskRegistry() {
        this.tasks = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * 获取指定类型的通讯器实例
     */
    public ConnectionChannel getTask(String type) {
        return tasks.get(type);
    }

    /**
     * Filters a snapshot, so isActive is checked on each channel outside any lock.
     */
    public Map<String, ConnectionChannel> getActiveTasks() {
        Map<String, ConnectionChannel> map = getAllTasks();
        Map<String, ConnectionChannel> result = new HashMap<>();
        for (String key : map.keySet()) {
            ConnectionChannel task = map.get(key);
            if (task != null && task.isActive()) {
                result.put(key, task);
            }
        }
        return result;
    }

    /**
     * 获取所有现存的通讯器的实例
     */
    public Map<String, ConnectionChannel> getAllTasks() {
        return new HashMap<>(tasks);
    }

    /**
     * 插入新建的通讯器实例, 该方法同步执行;
     */
    public synchronized ConnectionChannel addTask(ConnectionChannel task) {
        // A channel of the same type replaces the previous one, which is returned. Listeners get
        // onAdded for the new channel but no onRemoved for the replaced one.
        ConnectionChannel oldTask = tasks.put(task.getType(), task);
        CoreUtils.forEachItem(listeners, listener -> notifyAdded(task, listener));
        return oldTask;
    }

    /**
     * 移除存在的通讯器实例, 该方法同步执行;
     */
    public synchronized ConnectionChannel removeTask(String taskType) {
        ConnectionChannel task = tasks.remove(taskType);
        if (task != null) {
            // 仅通知有效任务的移除;
            CoreUtils.forEachItem(listeners, listener -> notifyRemoved(task, listener));
        }
        return task;
    }

    /**
     * 移除所有存在的通讯器实例, 该方法同步执行;
     */
    public synchronized Map<String, ConnectionChannel> clearTasks() {
        // The snapshot is taken before clearing, so each cleared channel can still be passed to
        // listeners, which get one onRemoved per channel.
        Map<String, ConnectionChannel> oldTasks = getAllTasks();
        tasks.clear();
        for (ConnectionChannel task : oldTasks.values()) {
            CoreUtils.forEachItem(listeners, listener -> notifyCleared(task, listener));
        }
        return oldTasks;
    }

    // 通知通讯器添加;
    public static void notifyAdded(ConnectionChannel task, Listener listener) {
        listener.onAdded(task);
    }

    // 通知通讯器移除;
    public static void notifyRemoved(ConnectionChannel task, Listener listener) {
        listener.onRemoved(task);
    }

    // 通知通讯器清除;
    public static void notifyCleared(ConnectionChannel task, Listener listener) {
        // Clearing reuses onRemoved, so listeners cannot tell a clear from a single removal.
        listener.onRemoved(task);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onAdded(ConnectionChannel task);

        void onRemoved(ConnectionChannel task);
    }
}
