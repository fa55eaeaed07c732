package app;

public enum OperatingSystem {
    WINDOWS,
    LINUX,
    MAC;

    public static OperatingSystem[] all() {
        return OperatingSystem.class.getEnumConstants().clone();
    }

    public static OperatingSystem fromName(String name) {
        return OperatingSystem.valueOf(OperatingSystem.class, name);
    }
}
