/*
 * Holds one chat message as fifteen mutable fields, all set at once by the constructor and each
 * exposed through a getter and a setter. Nothing is validated, converted or copied, and values
 * such as timestamp and base64image are kept as plain strings.
 */
package com.cynenix.mirhythm.greendao;

/**
 * 聊天消息
 */
public class MqttChatEntity {

    /**
     * A boxed Long, so unlike the int fields it can be null.
     */
    private Long id;

    private int mode;

    private String sessionid;

    private String from;

    private String to;

    private String v_code;

    /**
     * Stored as a String; this class never parses it or checks its format.
     */
    private String timestamp;

    private String platform;

    private String message;

    /**
     * A primitive, so it can never be null, and its getter is getIsread rather than isIsread.
     */
    private boolean isread;

    /**
     * Boxed like id, so it may be null, whereas mode and chattype are ints and always hold a
     * number.
     */
    private Long gossipid;

    private String gossip;

    private int chattype;

    private String imagepath;

    /**
     * Held as a plain String; the class does no Base64 encoding or decoding itself.
     */
    private String base64image;

    /**
     * The arguments follow field order exactly. Ten of them are Strings, so swapping two still
     * compiles and stores the values in the wrong fields.
     */
    public MqttChatEntity(Long id, int mode, String sessionid, String from, String to, String v_code, String timestamp, String platform, String message, boolean isread, Long gossipid, String gossip, int chattype, String imagepath, String base64image) {
        this.id = id;
        this.mode = mode;
        this.sessionid = sessionid;
        this.from = from;
        this.to = to;
        this.v_code = v_code;
        this.timestamp = timestamp;
        this.platform = platform;
        this.message = message;
        this.isread = isread;
        this.gossipid = gossipid;
        this.gossip = gossip;
        this.chattype = chattype;
        this.imagepath = imagepath;
        this.base64image = base64image;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * The accessor names keep the field's underscore, as in getV_code and setV_code.
     */
    public String getV_code() {
        return v_code;
    }

    public void setV_code(String v_code) {
        this.v_code = v_code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getIsread() {
        return isread;
    }

    public void setIsread(boolean isread) {
        this.isread = isread;
    }

    public Long getGossipid() {
        return gossipid;
    }

    public void setGossipid(Long gossipid) {
        this.gossipid = gossipid;
    }

    public String getGossip() {
        return gossip;
    }

    public void setGossip(String gossip) {
        this.gossip = gossip;
    }

    public int getChattype() {
        return chattype;
    }

    public void setChattype(int chattype) {
        this.chattype = chattype;
    }

    public String getImagepath() {
        return imagepath;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public String getBase64image() {
        return base64image;
    }

    public void setBase64image(String base64image) {
        this.base64image = base64image;
    }
}
