/*
 * Plain data holder for a version name and its major, minor and patch numbers.
 */
package app.model2;

public class DeviceInfoRecord {
    public String versionName;
    public int versionMajor;
    public int versionMinor;
    public int versionPatch;
}
