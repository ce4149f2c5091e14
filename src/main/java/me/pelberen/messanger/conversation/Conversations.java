/*
 * Holds one shared copy of the inbox's conversations for the app. addThreads rebuilds the list
 * from two input lists, keeping non-null conversations that have a message list. It sorts each
 * conversation's messages by id, then orders the conversations so the one with the latest last
 * message comes first, and finally puts each into a map keyed by thread id followed by thread
 * type. The list is replaced on every call, while the map only gains or overwrites keys.
 */
package me.pelberen.messanger.conversation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelberen.messanger.response.inbox.Conversation;
import me.pelberen.messanger.response.inbox.Message;

public enum Conversations {

    INSTANCE;

    /**
     * Swapped for a new list at the start of each addThreads call, so a list obtained earlier from
     * getConversations keeps its old contents.
     */
    private List<Conversation> conversations = new ArrayList<>();
    private Map<String, Conversation> conversationsMap = new HashMap<>();

    public void addThreads(List<Conversation> kfz, List<Conversation> nonkfz){

        //reset
        this.conversations = new ArrayList<>();


        if (kfz != null) {
            for (Conversation c : kfz) {
                if (c != null) {
                    if (c.getMessages() != null) {
                        this.conversations.add(c);
                    }
                }
            }
        }
        if (nonkfz != null) {
            for (Conversation c : nonkfz) {
                if (c != null) {
                    if (c.getMessages() != null) {
                        this.conversations.add(c);
                    }
                }
            }
        }
        // Sorting messages ascending by id makes the last element the one the comparator below
        // treats as a conversation's latest message.
        for (Conversation c : this.conversations){
            if (c != null) {
                if (c.getMessages() != null) {
                    Collections.sort(c.getMessages(), new Comparator<Message>() {
                        @Override
                        public int compare(Message lhs, Message rhs) {
                            return lhs.getId().compareTo(rhs.getId());
                        }
                    });
                }
            }
        }
        // Dates must match yyyy-MM-dd HH:mm:ss and the order is descending. A conversation with an
        // empty message list or an unparseable date compares as equal, so the stable
        // Collections.sort keeps its relative place.
        Collections.sort(this.conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation t1, Conversation t2) {
                int result = 0;
                Message t1LastMsg = null;
                Message t2LastMsg = null;
                if (t1.getMessages() != null && t1.getMessages().size() > 0){
                    t1LastMsg = t1.getMessages().get(t1.getMessages().size() - 1);
                }
                if (t2.getMessages() != null && t2.getMessages().size() > 0){
                    t2LastMsg = t2.getMessages().get(t2.getMessages().size() - 1);
                }
                try {
                    if (t1LastMsg != null && t2LastMsg != null){
                        Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t1LastMsg.getDate());
                        Date d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t2LastMsg.getDate());
                        if (d1.compareTo(d2) > 0){
                            result = -1;
                        }
                        else if (d1.compareTo(d2) < 0){
                            result = 1;
                        }
                    }
                } catch (ParseException e) {
                }

                return  result;
            }
        });

        for (Conversation t : this.conversations){
            // Keys join the id's text and the type with no separator, so id 42 with type "a" gives
            // "42a".
            this.conversationsMap.put(t.getThreadId().toString().concat(t.getThreadType()),t);
        }
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public Map<String, Conversation> getConversationsMap() {
        return conversationsMap;
    }
}
