/*
 * Holds form fields as a map of string to string, which is empty until filled.
 */
package app.upload3;

import java.util.HashMap;

public class FormModel {
    public HashMap<String, String> map = new HashMap<>();

    public FormModel() {

    }
}
