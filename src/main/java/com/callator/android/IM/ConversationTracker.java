package com.callator.android.IM;

import java.util.HashMap;
import java.util.List;

/**
 * Remembers what each listed conversation looked like at the last load (time of its last
 * message), to tell which rows a new load changed.
 */
class ConversationTracker {

    private final HashMap<String, Long> seen = new HashMap<String, Long>();

    /**
     * One tracker per list screen; it starts with nothing seen.
     */
    ConversationTracker(MessageRecentsActivity activity) {
    }

    /**
     * The row range {start, end (exclusive)} of the conversations that are new or have new
     * messages since the last call, null when none do.
     */
    int[] update(List conversations) {
        int start = -1;
        int end = -1;
        HashMap<String, Long> now = new HashMap<String, Long>();
        for (int i = 0; i < conversations.size(); i++) {
            Conversation conversation = (Conversation) conversations.get(i);
            Long before = seen.get(conversation.getId());
            now.put(conversation.getId(), conversation.getTimestamp());
            if (before == null || before.longValue() != conversation.getTimestamp()) {
                if (start == -1) {
                    start = i;
                }
                end = i + 1;
            }
        }
        seen.clear();
        seen.putAll(now);
        return start == -1 ? null : new int[] { start, end };
    }
}
