/*
 * Logs problems in a user's data without rejecting it: a uid not above 0 is logged as an error, an
 * empty nick or portrait as a warning. The user must be non-null.
 */
package app.data;

import android.text.TextUtils;

import app.im.model.UserInfo;
import app.log2.IKLog;

public class UserValidator {

    public static <T extends UserInfo> void validateUser(T user) {
        if (user.uid <= 0) {
            IKLog.error("NWIMSDK", "用户uid非法：" + user.uid);
        }
        if (TextUtils.isEmpty(user.nick)) {
            IKLog.warn("NWIMSDK", "用户昵为空");
        }
        if (TextUtils.isEmpty(user.portrait)) {
            IKLog.warn("NWIMSDK", "用头像为空");
        }
    }
}
