/*
 * Holds a user's properties as string key-value pairs, plus a nested holder mapping keys to
 * UserFire objects.
 */
package chat.blackout.app.model;

import java.util.HashMap;
import java.util.Map;

public class UserFire {
    HashMap<String, String> user = new HashMap<>();

    public HashMap<String, String> getUser() {
        return user;
    }

    /**
     * An existing key is overwritten.
     */
    public void setUser(String key, String value) {
        user.put(key, value);
    }

    /**
     * This inner class is not static, so each instance must be created from a UserFire instance.
     */
    public class MasterUserFire {
        Map<String, UserFire> userFireMap;

        public Map<String, UserFire> getUserFireMap() {
            return userFireMap;
        }

        public void setUserFireMap(Map<String, UserFire> userFireMap) {
            this.userFireMap = userFireMap;
        }
    }
}
