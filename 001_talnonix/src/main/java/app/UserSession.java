/*
 * Keeps the login state in Main.preferences. saveLogin sets the login flag and stores the name and
 * token; clearLogin resets the flag and empties both. The getters fall back to false and empty
 * strings when nothing is stored.
 */
package app;

import talnonix.flashcard.Main;

public class UserSession {

    public static void saveLogin(String username, String token) {
        Main.preferences.putBoolean(Constants.USER_LOGIN_KEY, true);
        Main.preferences.put(Constants.USER_NAME_KEY, username);
        Main.preferences.put(Constants.USER_TOKEN_KEY, token);
    }

    public static void clearLogin() {
        Main.preferences.putBoolean(Constants.USER_LOGIN_KEY, false);
        // The name and token are overwritten with empty strings rather than removed, so the
        // getters return the same empty value either way.
        Main.preferences.put(Constants.USER_NAME_KEY, "");
        Main.preferences.put(Constants.USER_TOKEN_KEY, "");
    }

    public static boolean isLoggedIn() {
        return Main.preferences.getBoolean(Constants.USER_LOGIN_KEY, false);
    }

    public static String getUserName() {
        return Main.preferences.get(Constants.USER_NAME_KEY, "");
    }

    public static String getUserToken() {
        return Main.preferences.get(Constants.USER_TOKEN_KEY, "");
    }
}
