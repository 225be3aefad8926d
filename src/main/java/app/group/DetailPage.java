package app.group;

import app.im.model.ExtraHolder;

/**
 * 群详情
 */
public class DetailPage<E> extends ExtraHolder<E> {
}
