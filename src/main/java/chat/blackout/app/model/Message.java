/*
 * Holds one message's id, text, sender, date and optional image as a plain bean. It has a
 * no-argument constructor and getter-setter pairs so the Firebase database can map it to and from
 * stored values. ChatActivity and InviteActivity write it with the pushed key as id and a null
 * image.
 */
package chat.blackout.app.model;

/**
 * A chat or secret message as stored in the database; date is in epoch milliseconds.
 */
public class Message {
    private String id;
    private String text;
    private String senderName;
    private long date;
    private String image;

    public Message() {
    }

    public Message(String id, String text, String senderName, long date, String image) {
        this.id = id;
        this.text = text;
        this.senderName = senderName;
        this.date = date;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
