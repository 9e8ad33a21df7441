/*
 * Holds application-wide values as public static mutable strings that any class in the process can
 * read or overwrite directly.
 */
package la.tplus.mobile;

public class AppStatic {

    public static String url = "https://app-server.example:4444";
    public static String loginToken = "";
    public static String password = "YOUR_APP_PASSWORD";
    public static String scanResult = "";
    public static String fingerprint = "";
    public static String appver = "100";
    public static String platform = "TANDP";

}
