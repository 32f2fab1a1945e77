/*
 * Stand-in for the user JVM options service of Java's old packager, which is served nowhere.
 * It keeps the options in a user Preferences node, for the next start; the packager's native
 * launcher, which applied them, is not part of this stand-in.
 */
package jdk.packager.services;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UserJvmOptionsService {

    private final Preferences node = Preferences.userRoot().node("jdk/packager/services/userJvmOptions");

    private UserJvmOptionsService() {
    }

    public static UserJvmOptionsService getUserJVMDefaults() {
        return new UserJvmOptionsService();
    }

    public Map<String, String> getUserJVMOptions() {
        Map<String, String> options = new LinkedHashMap<>();
        try {
            for (String key : node.keys()) {
                options.put(key, node.get(key, ""));
            }
        } catch (BackingStoreException e) {
            throw new IllegalStateException(e);
        }
        return options;
    }

    public void setUserJVMOptions(Map<String, String> options) {
        try {
            node.clear();
            options.forEach(node::put);
            node.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
