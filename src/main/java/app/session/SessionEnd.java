/*
 * Session end data, defaulting to non-automatic with empty end time.
 */
package app.session;

public class SessionEnd {
    public boolean is_auto = false;
    public String end_time = "";
}
