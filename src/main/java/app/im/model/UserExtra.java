/*
 * Subclass of ExtraHolder that declares nothing of its own.
 */
package app.im.model;

public class UserExtra<E> extends ExtraHolder<E> {
}
