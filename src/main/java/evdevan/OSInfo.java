/*
 * Classifies the running platform by case-insensitive substring checks on the os.name property,
 * testing Windows, then Linux, then Mac.
 */
package evdevan;

public class OSInfo {

    public enum OS {
        WINDOWS, LINUX, MAC, OTHER
    }

    public static OS getOs() {
        // A missing os.name becomes an empty string, which matches no check and yields OTHER.
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.contains("win")) {
            return OS.WINDOWS;
        } else if (name.contains("linux")) {
            return OS.LINUX;
        } else if (name.contains("mac")) {
            return OS.MAC;
        }
        return OS.OTHER;
    }
}
