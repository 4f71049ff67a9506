/*
 * Holds one message record as a serializable value object: thread and message ids, the ids, names
 * and avatar strings of the F_ and T_ users, the text, two int status flags with matching string
 * labels, and a record date kept as a string. Instances are built from four core fields, from all
 * fourteen, or empty and then filled through setters. Each accessor touches only its own field, so
 * nothing is derived or kept in sync inside the class.
 */
package mtc.ps.openheart.modules;

import java.io.Serializable;

/**
 * Every field is an int or a String, so default Java serialization can write an instance without
 * needing other Serializable types.
 */
public class Message implements Serializable {
    private int threadID;
    private int id;
    private int F_UserId;
    private int T_UserId;
    private String message;
    /**
     * An int, not a boolean, and nothing here limits it to 0 or 1; isDeliveredLable is set
     * separately and never recomputed from it.
     */
    private int isDelivered;
    private int isReaded;
    private String recordDate;
    private String F_UserName;
    private String T_UserName;
    private String F_UserAvatar;
    private String T_UserAvatar;
    private String isDeliveredLable;
    private String isReadedLable;

    /**
     * Leaves id, both status flags and every string except message at 0 or null, so such a message
     * has no record date or labels until setters fill them.
     */
    public Message(int threadID, int f_UserId, int t_UserId, String message) {
        this.threadID = threadID;
        F_UserId = f_UserId;
        T_UserId = t_UserId;
        this.message = message;
    }

    public Message(int threadID, int id, int f_UserId, int t_UserId, String message, int isDelivered, int isReaded, String recordDate, String f_UserName, String t_UserName, String f_UserAvatar, String t_UserAvatar, String isDeliveredLable, String isReadedLable) {
        this.threadID = threadID;
        this.id = id;
        F_UserId = f_UserId;
        T_UserId = t_UserId;
        this.message = message;
        this.isDelivered = isDelivered;
        this.isReaded = isReaded;
        this.recordDate = recordDate;
        F_UserName = f_UserName;
        T_UserName = t_UserName;
        F_UserAvatar = f_UserAvatar;
        T_UserAvatar = t_UserAvatar;
        this.isDeliveredLable = isDeliveredLable;
        this.isReadedLable = isReadedLable;
    }

    public Message() {
    }

    public int getThreadID() {
        return threadID;
    }

    public void setThreadID(int threadID) {
        this.threadID = threadID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getF_UserId() {
        return F_UserId;
    }

    public void setF_UserId(int f_UserId) {
        F_UserId = f_UserId;
    }

    public int getT_UserId() {
        return T_UserId;
    }

    public void setT_UserId(int t_UserId) {
        T_UserId = t_UserId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIsDelivered() {
        return isDelivered;
    }

    /**
     * Accepts any int unchecked; the label from getIsDeliveredLable keeps its old value.
     */
    public void setIsDelivered(int isDelivered) {
        this.isDelivered = isDelivered;
    }

    public int getIsReaded() {
        return isReaded;
    }

    public void setIsReaded(int isReaded) {
        this.isReaded = isReaded;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getF_UserName() {
        return F_UserName;
    }

    public void setF_UserName(String f_UserName) {
        F_UserName = f_UserName;
    }

    public String getT_UserName() {
        return T_UserName;
    }

    public void setT_UserName(String t_UserName) {
        T_UserName = t_UserName;
    }

    public String getF_UserAvatar() {
        return F_UserAvatar;
    }

    public void setF_UserAvatar(String f_UserAvatar) {
        F_UserAvatar = f_UserAvatar;
    }

    public String getT_UserAvatar() {
        return T_UserAvatar;
    }

    public void setT_UserAvatar(String t_UserAvatar) {
        T_UserAvatar = t_UserAvatar;
    }

    public String getIsDeliveredLable() {
        return isDeliveredLable;
    }

    public void setIsDeliveredLable(String isDeliveredLable) {
        this.isDeliveredLable = isDeliveredLable;
    }

    public String getIsReadedLable() {
        return isReadedLable;
    }

    public void setIsReadedLable(String isReadedLable) {
        this.isReadedLable = isReadedLable;
    }
}
