package app;

import talnonix.flashcard.Main;

public class UserSession {

    public static void saveLogin(String username, String token) {
        Main.preferences.putBoolean("USER_LOGIN", true);
        Main.preferences.put("USER_NAME", username);
        Main.preferences.put("USER_TOKEN", token);
    }

    public static void clearLogin() {
        Main.preferences.putBoolean("USER_LOGIN", false);
        Main.preferences.put("USER_NAME", "");
        Main.preferences.put("USER_TOKEN", "");
    }

    public static boolean isLoggedIn() {
        return Main.preferences.getBoolean("USER_LOGIN", false);
    }

    public static String getUserName() {
        return Main.preferences.get("USER_NAME", "");
    }

    public static String getUserToken() {
        return Main.preferences.get("USER_TOKEN", "");
    }
}
