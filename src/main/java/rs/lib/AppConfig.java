/*
 * Global switch; per the tests, limited mode hides the user-landscape strip.
 */
package rs.lib;

public class AppConfig {
    public static boolean limitedMode;
}
