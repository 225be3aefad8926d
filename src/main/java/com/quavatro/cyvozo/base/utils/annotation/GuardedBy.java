package com.quavatro.cyvozo.base.utils.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表明该字段通过其所对应<emph>锁</emph>保护，该锁相同类型但不能保证是同一个实例
 * <b>Usage:</b><br>
 * <ul>
 * <li>使用一个对象的内在锁去保护 (参数可能为）: {@code @GuardedBy("lock") Object object;}
 * <li>使用类锁保护: {@code @GuardedBy("MyClass.class") Object FIELD;}
 * <li>被容器类保护, 但相关子项访问是线程安全的: {@code @GuardedBy("Holder.firstSectionLock(this)")}
 * <li>被容器类保护, 但一般不需要相关子项访问是线程安全的: {@code @GuardedBy("Holder.iteratingLock(this)")}
 * <li>如果关键字相同，同时为其他一些标记所注解，则保证第二个例子中的子项访问是被容器锁保护的。
 * </ul>
 */
@Retention(RetentionPolicy.SOURCE)
@Documented
@Target({ ElementType.FIELD })
public @interface GuardedBy {

    /**
     * 焦点的关键字.
     */
    String value();
}
