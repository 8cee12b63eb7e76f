/*
 * Static logging entry points, each taking a tag and a message; NetworkUtils and PushRegistrar
 * report through them.
 */
package app.util;

public class AppLogger {

    public static void logException(String tag, String msg, Throwable t){
    }


    public static void logWarning(String tag, String msg){
    }

    public static void logInfo(String tag, String msg){
    }

    public static void logDebug(String tag, String msg){
    }

    public static void logVerbose(String tag, String msg){
    }

}
