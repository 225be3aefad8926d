/*
 * Declares no members; T appears only in the class signature.
 */
package app.im.model;

public class GenericHolder<T> {
}
