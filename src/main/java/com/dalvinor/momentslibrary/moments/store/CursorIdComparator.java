/*
 * Orders Moments by ascending cursorId; compare casts both arguments, so a non-Moment argument
 * throws ClassCastException.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.Comparator;

final class CursorIdComparator implements Comparator {
    final PublishMomentsTask owner;

    CursorIdComparator(PublishMomentsTask owner) {
        super();
        this.owner = owner;
    }

    @Override  // java.util.Comparator
    public final int compare(Object first, Object second) {
        return CursorIdComparator.compareByCursorId(((Moment)first), ((Moment)second));
    }

    /**
     * Uses comparisons rather than subtraction, so long values cannot overflow an int result; 5 vs
     * 9 gives -1, 9 vs 5 gives 1.
     */
    private static int compareByCursorId(Moment first, Moment second) {
        if (first.cursorId > second.cursorId) {
            return 1;
        }

        if (second.cursorId > first.cursorId) {
            return -1;
        }

        return 0;
    }
}
