/*
 * Holds one chat message and fills it from a key-value map, such as decoded response data. load
 * reads only the keys present and rejects data that gives no known direction. escapeMessage is a
 * separate static helper that turns escaped message text back into plain text.
 */
package com.tordefen.datingpro.modules.im.models;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ChatMessage {

    /**
     * INPUT comes from "dir" value "i" and OUTPUT from "o"; no other value sets a type.
     */
    public static enum Type {INPUT, OUTPUT};

    private int id;
    private Type type;
    private String text;
    private boolean notified;
    private boolean read;
    private Date dateCreated;
    private String formatDateCreated;
    /**
     * Each message has its own formatter, and only load uses it, to parse "date_add".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;
    /**
     * A Boolean object rather than a primitive, so setDay can store null even though the
     * constructor starts it at false.
     */
    private Boolean isDay;

    public ChatMessage () {
        this.notified = false;
        this.read = false;
        this.isDay = false;
    }

    public int getId() {
        return this.id;
    }

    public ChatMessage setId(int id) {
        this.id = id;
        return this;
    }

    public Type getType() {
        return this.type;
    }

    public ChatMessage setType(Type type) {
        this.type = type;

        return this;
    }

    public String getText() {
        return this.text;
    }

    public ChatMessage setText(String text) {
        this.text = text;
        return this;
    }

    public boolean isNotified() {
        return this.notified;
    }

    public ChatMessage setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public boolean isRead() {
        return this.read;
    }

    public ChatMessage setRead(boolean read) {
        this.read = read;
        return this;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public ChatMessage setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public String getFormatDateCreated() {
        return this.formatDateCreated;
    }

    public ChatMessage setFormatDateCreated(String formatDateCreated) {
        this.formatDateCreated = formatDateCreated;
        return this;
    }

    /**
     * Every key is optional except that a type must be known by the end. If the date does not
     * parse, the error is reported and dateCreated keeps its old value. A type set before load is
     * kept when "dir" is missing or unknown, so such a message passes the check.
     */
    public ChatMessage load(Map<String, Object> chatMessageData) throws Exception {
        if(chatMessageData.containsKey("date_add")) {

            try {
                setDateCreated(this.dateFormat.parse(Utils.toString(chatMessageData.get("date_add"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }

        }

        if(chatMessageData.containsKey("date_add_format")) {
            setFormatDateCreated(Utils.toString(chatMessageData.get("date_add_format")));
        }

        if(chatMessageData.containsKey("id")) {
            setId(Utils.toInt(chatMessageData.get("id")));
        }

        // A "dir" other than "o" or "i" leaves the type as it was.
        if(chatMessageData.containsKey("dir")) {
            String messageType = Utils.toString(chatMessageData.get("dir"));

            if(messageType.equals("o")) {
                setType(Type.OUTPUT);
            }

            if(messageType.equals("i")) {
                setType(Type.INPUT);
            }
        }

        // Date, formatted date and id are already written to this object when this throws, so a
        // caller that keeps the object after the exception sees a partly loaded message.
        if(getType() == null) {
            throw new Exception("Invalid data");
        }

        if(chatMessageData.containsKey("text")) {
            setText(Utils.toString(chatMessageData.get("text")));
        }

        // When a flag key is absent, the constructor's false is kept.
        if(chatMessageData.containsKey("is_notified")) {
            setNotified(Utils.toBoolean(chatMessageData.get("is_notified")));
        }

        if(chatMessageData.containsKey("is_read")) {
            setRead(Utils.toBoolean(chatMessageData.get("is_read")));
        }

        return this;
    }

    public Boolean getDay() {
        return isDay;
    }

    public ChatMessage setDay(Boolean day) {
        isDay = day;
        return this;
    }

    /**
     * Doubles each backslash first, so unescapeJava turns it back into a single literal backslash
     * instead of reading it as an escape. HTML entities are then decoded, e.g. "&amp;" becomes
     * "&". Throws on a null message.
     */
    public static String escapeMessage(String message) {
        return StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(message.replaceAll("\\\\", "\\\\\\\\")));
    }
}
