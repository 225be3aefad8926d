/*
 * Single-method transform contract: an implementation returns the value that replaces its input.
 */
package app.filter2;

public interface Filter<T> {

  T apply(T input);

}
