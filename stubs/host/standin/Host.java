// The host's part, which Android does and Robolectric leaves to its caller: the content providers at the
// app's start, the background thread of AsyncTask, and starting the activity that an activity asks for.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;

public final class Host {

    private static final PausedExecutorService BACKGROUND = new PausedExecutorService();

    private Host() {
    }

    /** What Android does when the app's process starts; Robolectric resets Android's statics, not Firebase's. */
    public static void boot() {
        FirebaseApp.clearInstancesForTest();
        for (Class<?> singleton : new Class<?>[] {FirebaseInstanceId.class, FirebaseMessaging.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !ExecutorService.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixrinor.yes_institute.firebaseinitprovider");
    }

    /** Runs the main thread and the background work until both are idle. */
    public static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (BACKGROUND.runAll() > 0);
    }

    /** Starts the launcher activity of the manifest. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity of this app that was asked for last, or returns null where none was. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
