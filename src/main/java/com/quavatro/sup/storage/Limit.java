/*
 * Defines a cleanup rule for a directory: isOverLimit tests it and clear frees space.
 * CompositeLimit counts as over limit when any rule is. Its clear runs the rules in list order and
 * tests each one just before running it, after earlier rules have already deleted files.
 */
package com.quavatro.sup.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

public interface Limit {

    public static class CompositeLimit implements Limit {

        private final List<Limit> limits;

        public CompositeLimit(final List<Limit> limits) {
            this.limits = Collections.unmodifiableList(limits);
        }

        @Override
        public void clear(final File file) {
            for (final Limit limit : this.limits) {
                if (limit.isOverLimit(file)) {
                    limit.clear(file);
                }
            }
        }

        @Override
        public boolean isOverLimit(final File file) {
            for (final Limit limit : this.limits) {
                if (limit.isOverLimit(file)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void clear(File file);

    public boolean isOverLimit(File file);

}
