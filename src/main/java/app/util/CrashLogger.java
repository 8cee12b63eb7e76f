/*
 * Turns an uncaught exception into a text report of the exception, its stack trace and its direct
 * cause. It writes the report to a per-day log file under an ExampleApp/Log folder. It then hands
 * the same crash on to the handler that was the default when the logger was built.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
    String tag = "";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context = null;

    public CrashLogger(Context context, String tag) {
        // The handler to forward to is whatever is the default at construction time, not at crash
        // time.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String message = "";
        StackTraceElement[] arr = e.getStackTrace();

        message = e.toString()+"\n\n";
        message += "--------- Stack trace ---------\n\n";
        for (int i = 0; i < arr.length; i++) {
            message += "    "+arr[i].toString()+"\n";
        }
        message += "-------------------------------\n\n";

        message += "--------- Cause ---------\n\n";
        // Only the direct cause is written; causes nested deeper are left out.
        Throwable cause = e.getCause();
        if (cause != null) {
            message += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                message += "    "+arr[i].toString()+"\n";
            }
        }
        message += "-------------------------------\n\n";

        Calendar cal = Calendar.getInstance();
        int year =  cal.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1; with the %02d format below, March becomes
        // 03.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // From Android Q the app-specific external directory is used; older versions write under
        // the shared external storage root.
        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
            context.getExternalFilesDir(null).getPath()+File.separator+"ExampleApp"+File.separator+"Log" :
            Environment.getExternalStorageDirectory().getPath()+File.separator+"ExampleApp"+File.separator+"Log";

        File folder = new File(path);
        folder.mkdirs();

        String filename = path +File.separator+
            "elog_" + tag +"_"+
            String.format(Locale.US, "%04d", year)+
            String.format(Locale.US, "%02d", month)+
            String.format(Locale.US, "%02d", day)+
            ".log";

        // The stream is opened without append, so a second crash with the same tag on the same day
        // replaces the earlier report. Write errors are ignored so that forwarding still happens.
        try (FileOutputStream trace = new FileOutputStream(filename)) {
            trace.write(message.getBytes());
        } catch (IOException w) {}

        defaultHandler.uncaughtException(t, e);
    }
}
