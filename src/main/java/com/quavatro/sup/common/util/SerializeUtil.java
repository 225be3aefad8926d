package com.quavatro.sup.common.util;

import com.quavatro.cyvozo.base.utils.GlobalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** Objects kept as Java-serialized files in the app's files folder (the login result). */
public final class SerializeUtil {
    private static final String LOGIN_RESULT = "login_result.ser";
    private static final String LOGIN_RESULT_VISITOR = "login_result_visitor.ser";

    private SerializeUtil() {
    }

    public static String getLoginResultSerializePath() {
        return new File(GlobalContext.getAppContext().getFilesDir(), LOGIN_RESULT).getAbsolutePath();
    }

    public static String getLoginResultVisitorSerializePath() {
        return new File(GlobalContext.getAppContext().getFilesDir(), LOGIN_RESULT_VISITOR)
                .getAbsolutePath();
    }

    /** The object read from the file, or null when there is none or it is not a {@code type}. */
    public static <T extends Serializable> T deserialize(String path, Class<T> type) throws Exception {
        File file = new File(path);
        // A missing file, or a folder at this path, gives null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object value = in.readObject();
            // A file holding another type also gives null. A corrupt or unreadable file still
            // throws to the caller.
            return type.isInstance(value) ? type.cast(value) : null;
        }
    }
}
