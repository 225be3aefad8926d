package app.group;

import app.im.model.ExtraHolder;

/**
 * 群概览页
 */
public class SummaryPage<E> extends ExtraHolder<E> {

}
