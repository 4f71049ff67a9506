/*
 * Holds one conversation's summary: the thread id, the sender and receiver ids, an avatar and user
 * name, the last message and its date, and an unread flag with a count. It is Serializable, so a
 * whole instance can go into an Intent extra. It offers a full constructor and a no-argument one
 * to be followed by setters.
 */
package mtc.ps.openheart.modules;

import java.io.Serializable;

public class ChatThread implements Serializable {
    private int threadId;
    private int senderId;
    private int reciverId;
    private String avatar;
    private String username;
    private String lastMessage;
    private String lastMessageDate;
    /**
     * Stored apart from unReadedMessagesCount and not kept in step with it; the list adapter
     * checks only this flag to decide whether to show the count.
     */
    private boolean hasUnReadedMessages;
    private int unReadedMessagesCount;

    /**
     * Arguments follow the field order; for example, (1001, 7, 9100, "", "Other", "", "", false,
     * 0) is thread 1001 from user 7 to user 9100, named "Other", with no unread messages.
     */
    public ChatThread(int threadId, int senderId, int reciverId, String avatar, String username, String lastMessage, String lastMessageDate, boolean hasUnReadedMessages, int unReadedMessagesCount) {
        this.threadId = threadId;
        this.senderId = senderId;
        this.reciverId = reciverId;
        this.avatar = avatar;
        this.username = username;
        this.lastMessage = lastMessage;
        this.lastMessageDate = lastMessageDate;
        this.hasUnReadedMessages = hasUnReadedMessages;
        this.unReadedMessagesCount = unReadedMessagesCount;
    }

    public ChatThread() {
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getReciverId() {
        return reciverId;
    }

    public void setReciverId(int reciverId) {
        this.reciverId = reciverId;
    }

    /**
     * avatar can be set here and through the constructor, and this class has no getter for it.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public boolean isHasUnReadedMessages() {
        return hasUnReadedMessages;
    }

    public void setHasUnReadedMessages(boolean hasUnReadedMessages) {
        this.hasUnReadedMessages = hasUnReadedMessages;
    }

    public int getUnReadedMessagesCount() {
        return unReadedMessagesCount;
    }

    public void setUnReadedMessagesCount(int unReadedMessagesCount) {
        this.unReadedMessagesCount = unReadedMessagesCount;
    }
}
