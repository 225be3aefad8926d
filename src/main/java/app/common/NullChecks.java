/*
 * Static predicates that treat null exactly like an empty collection, map or array, so callers
 * need no separate null check, plus plain null and non-null tests.
 */
package app.common;

import java.util.Collection;
import java.util.Map;

public class NullChecks {
  public static final boolean isCollectionEmpty(Collection collection) {
    return (collection == null || collection.isEmpty());
  }

  public static final boolean isMapEmpty(Map map) {
    return (map == null || map.isEmpty());
  }

  public static final boolean isArrayEmpty(Object[] array) {
    return (array == null || array.length == 0);
  }

  public static final boolean isNull(Object object) {
    return (object == null);
  }

  public static final boolean isNotNull(Object object) {
    return (object != null);
  }

}
