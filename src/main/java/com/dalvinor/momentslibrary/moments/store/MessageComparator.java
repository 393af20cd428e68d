/*
 * Orders AlertMessage objects by ascending cursorId; SaveMessagesTask uses it to sort a batch
 * before writing it.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;

import java.util.Comparator;

final class MessageComparator implements Comparator {
    final SaveMessagesTask task;

    MessageComparator(SaveMessagesTask saveMessagesTask) {
        this.task = saveMessagesTask;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast, so the sorted list must hold only AlertMessage objects.
        return compareMessages((AlertMessage) obj, (AlertMessage) obj2);
    }

    // Ascending order by cursor id
    private static int compareMessages(AlertMessage message, AlertMessage other) {
        // Explicit comparisons avoid the overflow that subtracting two long ids into an int could
        // cause; for example, 5 against 3 gives 1.
        if (message.cursorId > other.cursorId) {
            return 1;
        }
        if (other.cursorId > message.cursorId) {
            return -1;
        }
        return 0;
    }
}
