/*
 * Session start data, each string defaulting to empty and is_auto to false.
 */
package app.session;

public class SessionStart {

    public boolean is_auto = false;

    public String start_time = "";
    public String first_start = "";
    public String mod = "";
}
