package com.torbefen.firebasechat;

import com.google.firebase.database.Exclude;

/**
 * One chat message under UserMessages/<chatId>/Messages. The field names are the
 * FirebaseUtils.Fir_* keys. isSelected is local to the chat screen and is not stored.
 */
public class ChatModel {
    private String msgId;
    private String senderId;
    private String receiverId;
    private String msgText;
    private long sentTime;
    private int isRead;
    private boolean isSelected;

    public ChatModel() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * 1 once the receiver has opened the chat, 0 before.
     */
    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    @Exclude
    public boolean getIsSelected() {
        return isSelected;
    }

    @Exclude
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
