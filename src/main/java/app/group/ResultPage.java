package app.group;

import app.im.model.ExtraHolder;

/**
 * 结果页
 */
public class ResultPage<E> extends ExtraHolder<E> {

}
