/*
 * Reads the parts of ids made by SnowflakeIdGenerator. splitId checks the four-part shape and the
 * numeric fields, and getPrefix, getTimestamp and isValid build on it, with the getters throwing
 * IllegalArgumentException for an invalid id.
 */
package app.util5;

/**
 * 解析雪花id
 */
public class SnowflakeIdParser
{
    public static String getPrefix(String id)
    {
        String[] split = splitId(id);
        if(split == null)
        {
            // throwInvalidId always throws, so the access below runs only for a valid split.
            throwInvalidId(id, null);
        }
        //noinspection ConstantConditions
        return split[0] == null ? "" : split[0];
    }
    
    public static long getTimestamp(String id)
    {
        String[] split = splitId(id);
        if(split == null)
        {
            throwInvalidId(id, null);
        }
        //noinspection ConstantConditions
        return Long.parseLong(split[2]);
    }
    
    /**
     * @param id 混合id
     * @return {prefix, workerId, timestamp, sequence}
     */
    public static String[] splitId(String id)
    {
        // Example: "abc:42:1000:7" gives four parts and passes. "abc:x:1000:7" fails the integer
        // parse and "abc:42:1000" has only three parts, so both give null. split drops trailing
        // empty parts, so "abc:42:1000:" is also rejected.
        String[] split = id.split(":");
        if(split.length != 4)
        {
            return null;
        }
        for(String s : split)
        {
            if(s == null)
            {
                return null;
            }
        }
        try
        {
            Integer.parseInt(split[1]);
            Long.parseLong(split[2]);
            Long.parseLong(split[3]);
            return split;
        }
        catch(Throwable e)
        {
            return null;
        }
    }
    
    public static boolean isValid(String id)
    {
        String[] split = splitId(id);
        return split != null;
    }
    
    public static void throwInvalidId(String id, Throwable throwable)
    {
        throw new IllegalArgumentException(
                String.format("无法解析无效的id: %s, " + "必须要使用 %s 生成的特定格式的雪花id",
                        id,
                        SnowflakeIdGenerator.class.getName()),
                throwable);
    }
}
