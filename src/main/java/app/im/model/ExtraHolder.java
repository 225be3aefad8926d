/*
 * Base carrier of one caller-typed extra value, inherited by the model classes.
 */
package app.im.model;

public class ExtraHolder<ExtraType> {

    /**
     * 把额外的信息封到这个字段中
     */
    public ExtraType extra;
}
