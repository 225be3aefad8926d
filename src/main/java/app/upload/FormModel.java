/*
 * Wraps a mutable string-to-string map that starts empty with each instance.
 */
package app.upload;

import java.util.HashMap;

public class FormModel {
    public HashMap<String, String> map = new HashMap<>();
}
