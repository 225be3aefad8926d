/*
 * Callback interface that takes two arguments and returns nothing.
 */
package app.util2;

public interface BiAcceptor<T, U> {

    void accept(T t, U u);
}
