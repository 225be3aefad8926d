/*
 * Subclass of ExtraHolder with no members of its own.
 */
package app.im.model;

public class ConversationExtra<E> extends ExtraHolder<E> {
}
