/*
 * Plain data record for a file, holding task, md5, type and length.
 */
package app.upload;

public class FileMeta {
    public String task;
    public String md5;
    public String type;
    public long length;
}
