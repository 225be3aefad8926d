package com.quavatro.cyvozo.base.utils.template;

import java.util.Map;

public class Template {

  public static String format(String template, Map<String, ? extends Object> valueSupplier) {
    return format(template, new MapValueSupplier(valueSupplier));
  }

  // Replaces each "{$key}" placeholder with the value supplied for the trimmed key.
  public static String format(String template, ValueSupplier valueSupplier) {
    StringBuilder builder = new StringBuilder(template.length());

    // j starts at -1 so that the first search begins at index 0.
    int i = -2;
    int j = -1;
    while (i < template.length()) {
      int start = j + 1;
      i = template.indexOf("{$", start);
      if (i == -1) {
        break;
      }
      j = i + 2;
      j = template.indexOf("}", j);
      if (j == -1) {
        j = start - 1;
        break;
      }
      builder.append(template, start, i);
      // A missing key in the map throws IllegalStateException; a null value is appended as "null".
      builder.append(valueSupplier.get(template.substring(i + 2, j).trim()));
    }
    // Skips past the closing brace; when no closing brace was found, j was reset so the
    // copy starts at the first unprocessed character.
    if (++j < template.length()) {
      builder.append(template, j, template.length());
    }
    return builder.toString();
  }

  private Template() {
  }

  public interface ValueSupplier {
    Object get(String templateKey);
  }

  public static class MapValueSupplier implements ValueSupplier {
    private final Map<String, ? extends Object> valueSupplier;

    public MapValueSupplier(Map<String, ? extends Object> valueSupplier) {
      this.valueSupplier = valueSupplier;
    }

    @Override
    public Object get(String templateKey) {
      if (!valueSupplier.containsKey(templateKey)) {
        throw new IllegalStateException("map中不包含指定的key：" + templateKey + ", map = " + valueSupplier);
      }
      return valueSupplier.get(templateKey);
    }
  }
}
