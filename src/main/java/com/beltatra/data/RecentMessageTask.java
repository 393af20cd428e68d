package com.beltatra.data;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;
import com.beltatra.session.RecentMessageStore;

import java.util.List;

/**
 * Receives the stored system messages and passes at most one full-screen message that has not
 * expired to the consumer. Unread full-screen messages go to the message manager and are saved as
 * handled instead of shown.
 */
public final class RecentMessageTask implements MessageStore.MessageListener {
    private final RecentMessageStore.MessageConsumer consumer;

    public RecentMessageTask(RecentMessageStore recentStore, RecentMessageStore.MessageConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onNewMessages(List<Message2> messages) {
        boolean shown = false;
        for (Message2 m : messages) {
            if (m.isCanceledOrHasExtra() || !m.getSystemPayload().hasFullScreen()) {
                continue;
            }
            if (m.hasUnreadFlag()) {
                IMClientApplication.getMessageManager().saveMessage(m);
                m.canceled = true;
                MessageStore.getInstance().saveMessage(m, true, null);
            } else if (!shown && m.getSystemPayload().isFullScreenValid()) {
                consumer.accept(m);
                shown = true;
            }
        }
    }
}
