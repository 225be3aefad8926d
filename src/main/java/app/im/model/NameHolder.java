/*
 * Holds a single string field, shenshao, with no annotation or logic.
 */
package app.im.model;

public class NameHolder {

    public String shenshao;
}
