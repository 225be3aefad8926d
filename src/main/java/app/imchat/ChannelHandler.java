/*
 * Shared contract letting each channel handler undo its SDK listener registrations.
 */
package app.imchat;

public interface ChannelHandler {
    void release();
}
