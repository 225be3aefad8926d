/*
 * Subclass of ExtraHolder with no members of its own.
 */
package app.im.model;

public class MessageExtra<E> extends ExtraHolder<E> {
}
