/**
 * Settings of the application. A MIDlet's System.getProperty reaches the host's properties, so
 * under MicroEmulator a -Dname=value on the command line sets one.
 */
public final class AppProperties {

    /**
     * The setting of this name, or null where none is set.
     */
    public static String get(String name) {
        return System.getProperty(name);
    }
}
