// Stand-in for android_alarm_manager_plus's AlarmService: owns the background executor and runs alarms.
package dev.fluttercommunity.plus.androidalarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each start command is one alarm intent, handled on a worker thread: queued while the Dart
 * dispatcher is starting, else handed to Dart, waiting for its reply.
 */
public class AlarmService extends Service {
    private static final String TAG = "AlarmService";
    private static final List<Intent> alarmQueue = Collections.synchronizedList(new LinkedList<>());
    static FlutterBackgroundExecutor flutterBackgroundExecutor;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The Dart dispatcher is ready: the queued alarms go to it. */
    public static void onInitialized() {
        Log.i(TAG, "dispatcher ready: queued alarms go to Dart");
        synchronized (alarmQueue) {
            Iterator<Intent> i = alarmQueue.iterator();
            while (i.hasNext()) {
                flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(i.next(), null);
                i.remove();
            }
        }
    }

    /** Cancels the alarm set under requestCode, if there is one. */
    public static void cancel(Context context, int requestCode) {
        // The plugin's cancel also clears the alarm's saved copy that brings it back after a
        // reboot; this stub leaves that copy in place.
        Intent alarm = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent existingIntent = PendingIntent.getBroadcast(context, requestCode, alarm,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (existingIntent == null) {
            Log.i(TAG, "no alarm under request code " + requestCode);
            return;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(existingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (flutterBackgroundExecutor == null) {
            flutterBackgroundExecutor = new FlutterBackgroundExecutor();
        }
        flutterBackgroundExecutor.startBackgroundIsolate(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command runs on this service's own single-thread executor and then stops the
        // service by its startId, whereas the plugin's service is a JobIntentService.
        worker.execute(() -> {
            handleAlarm(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    private void handleAlarm(Intent intent) {
        synchronized (alarmQueue) {
            if (!flutterBackgroundExecutor.isRunning()) {
                Log.i(TAG, "dispatcher not ready: alarm queued");
                alarmQueue.add(intent);
                return;
            }
        }
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(getMainLooper()).post(
                () -> flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.i(TAG, "interrupted before Dart answered the alarm", e);
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
