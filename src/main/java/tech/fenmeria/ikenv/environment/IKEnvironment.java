/*
 * Lists the app's runtime environments, each tied to a lowercase name that is used for lookup,
 * listing and toString.
 */
package tech.fenmeria.ikenv.environment;

import java.util.HashSet;
import java.util.Set;

/**
 * 当前 App 的运行环境
 */
public enum IKEnvironment {
  // 正常量产版本
  Production("production"),
  // 测试
  QA("qa"),
  // 灰度测试
  Beta("beta");

  private final String mName;

  IKEnvironment(String name) {
    mName = name;
  }

  /**
   * Exact, case-sensitive match on the name; an unknown or null name throws Error instead of
   * returning null, so get("beta") returns Beta while get("Beta") throws.
   */
  public static IKEnvironment get(String name) {
    for (IKEnvironment ikEnv : values()) {
      if (ikEnv.mName.equals(name)) {
        return ikEnv;
      }
    }
    throw new Error("暂未支持该类型的环境: " + name);
  }

  /**
   * Collects every name and throws if two constants share one, so adding a constant with a
   * repeated name fails here.
   */
  public static Set<String> getSupportedEnv() {
    Set<String> names = new HashSet<>();
    IKEnvironment[] values = IKEnvironment.values();
    for (IKEnvironment env : values) {
      String envName = env.getName();
      if (names.contains(envName)) {
        throw new RuntimeException("发现重复的环境名称: " + envName);
      }
      names.add(envName);
    }
    return names;
  }

  public String getName() {
    return mName;
  }

  @Override
  public String toString() {
    return getName();
  }
}
