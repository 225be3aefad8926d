/*
 * Lists the seven IM notification event names, each carrying the im.n. prefix, from new message to
 * message status.
 */
package app.flutter.bridge;

public class ImEventNames {

    public static final String[] eventNames = {
            "im.n.new_msg",
            "im.n.create_group",
            "im.n.dismiss_group",
            "im.n.quit_group",
            "im.n.kickout_group",
            "im.n.join_group",
            "im.n.msg_status"
    };

}
