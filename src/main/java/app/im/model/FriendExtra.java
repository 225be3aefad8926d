/*
 * Subclass of ExtraHolder that declares nothing of its own.
 */
package app.im.model;

public class FriendExtra<E> extends ExtraHolder<E> {
}
