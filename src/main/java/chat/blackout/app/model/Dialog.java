/*
 * Persists one chat room entry locally through Sugar ORM and moves it between Android components
 * as a Parcelable. It records the room id, a uid, two message counters and the time of the last
 * message. Static helpers read all rows, look one up by room_id, or replace the whole table. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package chat.blackout.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

public class Dialog extends SugarRecord implements Parcelable {

    protected Long id;
    /**
     * Defaults are empty strings and zero, so a Dialog made with the no-argument constructor never
     * holds null text fields.
     */
    private String uid = "";
    private String roomId = "";
    private long messagesCount = 0;
    private long allMessagesCount = 0;
    private long lastMessageDate = 0;

    public Dialog() {
    }

    protected Dialog(Parcel in) {

        // A negative stored id stands for an unsaved record, matching the -1 that writeToParcel
        // writes when getId() is null.
        long storedId = in.readLong();
        this.setId(storedId < 0 ? null : storedId);
        this.uid = in.readString();
        this.roomId = in.readString();
        this.messagesCount = in.readLong();
        this.allMessagesCount = in.readLong();
        this.lastMessageDate = in.readLong();
    }

    public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
        @Override
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        @Override
        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    /**
     * Stamps lastMessageDate with the current time in milliseconds since the epoch.
     */
    public Dialog(String roomId, String uid) {
        this.roomId = roomId;
        this.uid = uid;
        this.lastMessageDate = new Date().getTime();
    }

    /**
     * A null where clause matches every row.
     */
    public static List<Dialog> getDialogs() {
        return SugarRecord.find(Dialog.class, null);
    }

    /**
     * Deletes all rows before saving each given dialog, so the table ends up holding exactly the
     * list passed in. An empty list clears it.
     */
    public static void updateData(List<Dialog> data) {
        deleteAll(Dialog.class);
        for (Dialog dialog : data)
            SugarRecord.save(dialog);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, uid, roomId, messagesCount, allMessagesCount, lastMessageDate; a null
        // id is written as -1.
        dest.writeLong(getId() == null ? -1 : getId());
        dest.writeString(this.uid);
        dest.writeString(this.roomId);
        dest.writeLong(this.messagesCount);
        dest.writeLong(this.allMessagesCount);
        dest.writeLong(this.lastMessageDate);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public long getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(final long messagesCount) {
        this.messagesCount = messagesCount;
    }

    public long getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    /**
     * Deletes by the record's id, so it needs a saved record whose getId() is non-null.
     */
    public void remove() {
        SugarRecord.deleteAll(Dialog.class, "id = ?", getId().toString());
    }

    /**
     * Saves only when no row has the same room_id, which keeps one row per room when the same
     * dialog arrives repeatedly.
     */
    public void saveIfNew() {
        List<Dialog> dialogs = SugarRecord.find(Dialog.class, "room_id = ?", this.getRoomId());
        if (dialogs == null || dialogs.size() == 0)
            SugarRecord.save(this);
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getAllMessagesCount() {
        return allMessagesCount;
    }

    /**
     * Unlike the other setters, this one writes the whole record to the database immediately.
     */
    public void setAllMessagesCount(long allMessagesCount) {
        this.allMessagesCount = allMessagesCount;
        SugarRecord.save(this);
    }

    /**
     * Returns the first matching row, or null when none matches.
     */
    public static Dialog getDialog(String roomId) {
        List<Dialog> dialogs = SugarRecord.find(Dialog.class, "room_id = ?", roomId);
        return dialogs == null || dialogs.size() == 0 ? null : dialogs.get(0);
    }

}
