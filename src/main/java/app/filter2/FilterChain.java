/*
 * Holds two ordered, publicly mutable lists of filters and runs each list as a pipeline, where
 * each filter's output becomes the next filter's input. If any filter returns null, the run stops
 * and returns null, and null entries in a list are skipped. Both add methods return this so calls
 * can be chained.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

public class FilterChain<T> {

  public final List<Filter<T>> preFilters = new ArrayList<>();
  public final List<Filter<T>> postFilters = new ArrayList<>();

  public T runPreFilters(T input) {
    for (Filter<T> filter : preFilters) {
      if (input == null) {
        return null;
      }
      if (filter != null) {
        input = filter.apply(input);
      }
    }
    return input;
  }

  public T runPostFilters(T input) {
    for (Filter<T> filter : postFilters) {
      if (input == null) {
        return null;
      }
      if (filter != null) {
        input = filter.apply(input);
      }
    }
    return input;
  }

  public FilterChain<T> addPreFilter(Filter<T> filter) {
    preFilters.add(filter);
    return this;
  }

  public FilterChain<T> addPostFilter(Filter<T> filter) {
    postFilters.add(filter);
    return this;
  }

}
