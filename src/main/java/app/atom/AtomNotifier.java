/*
 * Declares a final class with a static notifyListener method that takes an AtomListener and an
 * smid.
 */
package app.atom;

public final class AtomNotifier {
    public static void notifyListener(AtomManager.AtomListener listener, String smid) {
    }
}
