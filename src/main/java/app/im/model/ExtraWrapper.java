/*
 * Adds nothing to ExtraHolder; ChatMessage and Conversation extend it.
 */
package app.im.model;

public class ExtraWrapper<ExtraType> extends ExtraHolder<ExtraType> {
}
