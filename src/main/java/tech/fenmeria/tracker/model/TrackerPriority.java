/*
 * Priority levels where a smaller number marks a more important log; getLevelString returns the
 * number as text, e.g. Core gives "1".
 */
package tech.fenmeria.tracker.model;

public enum TrackerPriority {
    /**
     * 核心数据
     */
    Core(1),
    /**
     * 重要日志
     */
    Important(2),
    /**
     * 普通或未定义的日志
     */
    Normal(3);

    private final int level;

    TrackerPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelString() {
        return String.valueOf(level);
    }
}
