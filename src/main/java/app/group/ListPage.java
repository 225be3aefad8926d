package app.group;

import app.im.model.ExtraHolder;

/**
 * 列表页
 */
public class ListPage<E> extends ExtraHolder<E> {
}
