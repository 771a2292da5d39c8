/*
 * Keeps one User row in the Sugar ORM table. Each save first clears the table, and reads treat
 * anything but exactly one row as no user.
 */
package chat.blackout.app.model;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Locally stored user record; at most one is kept.
 */
public class User extends SugarRecord {

    /**
     * Unique identifier for user.
     */
    private long identifier = 0;
    /**
     * Identifier of the user's last message.
     */
    private int lastMessage = 0;

    public User() {
    }

    public User(long identifier, int lastMessage) {
        this.identifier = identifier;
        this.lastMessage = lastMessage;
    }


    /**
     * Does the same as saveUser: it clears the table and then saves, so at most one row remains.
     */
    public static void updateUser(User data) {

        logout();
        User.save(data);
    }

    public static void saveUser(User data) {

        logout();
        User.save(data);
    }

    /**
     * Any database exception is swallowed, so callers cannot tell whether the rows were removed.
     */
    public static void logout() {
        try {
            if (User.count(User.class) > 0L)
                SugarRecord.deleteAll(User.class);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for no rows, for an exception, or for several rows. With several rows it also
     * clears the table, so the next read finds none.
     */
    public static User getUser() {

        try {
            List<User> users = SugarRecord.find(User.class, null);
            if (users == null)
                return null;
            if (users.size() != 1) {
                if (users.size() > 1) {
                    logout();
                }
                return null;
            }
            return users.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public int getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(final int lastMessage) {
        this.lastMessage = lastMessage;
    }


}
