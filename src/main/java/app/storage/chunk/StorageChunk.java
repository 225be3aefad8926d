package app.storage.chunk;

import app.util5.SnowflakeIdGenerator;

import digest.LogRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for record chunks; each chunk issues its record ids from the generator obtained for its
 * name.
 */
public abstract class StorageChunk {

    public final SnowflakeIdGenerator keyPattern;

    public final String name;
    public final StorageChunk parent;

    public StorageChunk(String name, StorageChunk parent) {
        this.name = name;
        this.parent = parent;
        this.keyPattern = SnowflakeIdGenerator.getInstance(name);
    }

    public abstract void save(LogRecord[] logs);

    public abstract void clear();

    public abstract int size();

    public abstract List<String> keys();

    public abstract ArrayList<String> values();

    public abstract String get(String key);

    /**
     * 合并两个分块, 将 other 分块合并到当前分块中, other 分块数据被处理完之后自动清空
     */
    public abstract void merge(StorageChunk other);

    /**
     * @return 返回一个空的分块, 分块名称与当前一致
     * 该方法不会修改当前对象的原始数据
     */
    public abstract StorageChunk createEmptyChunk();

    /**
     * @param start 范围的开始位置(包含)
     * @param end   范围的结束位置(包含)
     * @return 拆分 [start - end] 之间的数据(包含), 拆出来的数据单独生成为一个分块
     * 该分块的名字与当前一致
     * 拆分后旧的数据将不包含原始分块中
     */
    public abstract StorageChunk split(int start, int end);

    /**
     * Same object as the monitor of the synchronized methods, so holding it blocks them.
     */
    public Object getLock() {
        return this;
    }
}
