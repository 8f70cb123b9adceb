/*
 * Returns the version name and build number as fixed string constants.
 */
package app.fragment;

public class VersionInfo {

    public static String getVersionName() {
        return "1.0.1";
    }

    public static String getBuildNumber() {
        return "203";
    }
}
