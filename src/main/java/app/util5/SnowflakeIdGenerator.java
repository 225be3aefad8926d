/*
 * Produces string ids of the form prefix:workerId:timestamp:sequence, with one registered
 * generator per prefix in INSTANCES. getInstance creates or reuses the generator for a prefix,
 * nextId builds each id under the instance lock, and release removes the registration so the
 * prefix can be used again.
 */
package app.util5;

import java.util.HashMap;

import app.log2.IKLog;

/**
 * 雪花id生成器
 */
public class SnowflakeIdGenerator
{
    public static final HashMap<String, SnowflakeIdGenerator> INSTANCES = new HashMap<>();
    public final String prefix;
    public int workerId;
    public long lastTimestamp = 0;
    public long sequence = 0;
    
    public SnowflakeIdGenerator(String bizPrefix)
    {
        if(bizPrefix.isEmpty())
        {
            throw new IllegalArgumentException("不支持在id前缀为空");
        }
        if(bizPrefix.contains(":"))
        {
            throw new IllegalArgumentException("不支持在id前缀中使用冒号," + " 当前前缀:" + bizPrefix);
        }
        if(INSTANCES.containsKey(bizPrefix))
        {
            throw new IllegalStateException("不支持多个相同bizPrefix的雪花id生成器同时工作");
        }
        this.prefix = bizPrefix;
        // The worker id is the identity hash code of a new, otherwise unused object rather than a
        // configured value.
        workerId = new Object().hashCode();
    }
    
    /**
     * 构造雪花id生成器
     *
     * @param sessionId 会话id
     * @return 构造好的生成器
     */
    public static SnowflakeIdGenerator getInstance(String sessionId)
    {
        SnowflakeIdGenerator snowflakeIdGenerator = INSTANCES.get(sessionId);
        if(snowflakeIdGenerator != null)
        {
            return snowflakeIdGenerator;
        }
        // The argument is used as the prefix. The lookup is repeated under the lock, so two
        // threads that both pass the first check still create only one generator.
        synchronized(INSTANCES)
        {
            // Check again while holding the lock
            snowflakeIdGenerator = INSTANCES.get(sessionId);
            if(snowflakeIdGenerator != null)
            {
                return snowflakeIdGenerator;
            }
            snowflakeIdGenerator = new SnowflakeIdGenerator(sessionId);
            INSTANCES.put(sessionId, snowflakeIdGenerator);
        }
        return snowflakeIdGenerator;
    }
    
    /**
     * 获取下一个id
     *
     * @return 下一个id
     */
    public synchronized String nextId()
    {
        long currentTimestamp = System.currentTimeMillis();
        // A clock that moves backwards is only logged; the id is still built from the current
        // time, and the growing sequence keeps it apart from earlier ids.
        if(currentTimestamp - lastTimestamp < 0)
        {
            IKLog.warn("SnowFlakeIDGenerator", "发现时钟回拨现象");
        }
        // When the sequence overflows, restart it under a different worker id
        if(sequence == Long.MAX_VALUE)
        {
            sequence = 0;
            int newWorkerId = new Object().hashCode();
            // The new worker id must differ from the old one, because the restarted sequence would
            // otherwise repeat earlier ids.
            if(this.workerId == newWorkerId)
            {
                newWorkerId = newWorkerId + 1;
            }
            workerId = newWorkerId;
        }
        sequence++;
        lastTimestamp = currentTimestamp;
        // Example: prefix "abc", worker 42, time 1000 and a previous sequence of 6 give
        // "abc:42:1000:7". The sequence is not reset each millisecond; it keeps growing across
        // calls.
        return prefix + ":" + workerId + ":" + currentTimestamp + ":" + sequence;
    }
    
    /**
     * 释放
     */
    public void release()
    {
        synchronized(INSTANCES)
        {
            INSTANCES.remove(this.prefix);
        }
    }
    
    @Override
    public void finalize()
    {
        release();
    }
}
