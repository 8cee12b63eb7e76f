/*
 * Starts Firebase, subscribes to the notification topic, and requests the messaging token
 * asynchronously. The context passed to initialize is kept in a static field, because the
 * completion listener runs later and reads it to open the default SharedPreferences. initialize
 * must therefore run before the listener needs the field.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushRegistrar {

    public static Context context;

    public static void initialize(Context context) {
        PushRegistrar.context = context;
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().subscribeToTopic("notification");
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        AppLogger.logInfo("FCMPush", "FCM onComplete token:Fail");
                    } else {
                        String token = task.getResult();

                        AppLogger.logInfo("FCMPush", "FCM onComplete token:" + token);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PushRegistrar.context);
                        String currentToken = prefs.getString("StarizonGCMNotifyID", "");
                        // The token is stored only when it is non-empty and differs from the saved
                        // value, so a repeated token causes no write; commit writes synchronously.
                        if(!token.isEmpty() && !token.equals(currentToken)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("StarizonGCMNotifyID", token);
                            editor.commit();
                        }
                    }
                }
            });
    }
}
