/*
 * Platforms getOperatingSystem tells apart, used to choose per-platform directories.
 */
package app;

public enum OperatingSystem {
    WINDOWS,
    LINUX,
    MAC
}
