/*
 * Three process-wide static flags, which the tests reset before each case.
 */
package app.fourG;

public class Application extends android.app.Application {

    public static boolean isConnected, isConnectAttempted, isOpenConnect;
}
