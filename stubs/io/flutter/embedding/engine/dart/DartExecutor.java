// Stand-in for the Flutter embedding's DartExecutor: an in-process messenger. Platform handlers are
// registered by channel name; the Dart side is played by whoever calls dispatchFromDart and
// setDartMessageHandler (the start runner and the tests). No Dart VM runs.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> queues = new ConcurrentHashMap<>();
    private final Map<TaskQueue, ExecutorService> threads = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<Object[]> sentToDart = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, DartEntrypoint> entrypoints = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The Dart side of a callback (played by the runner and the tests). */
    public interface DartEntrypoint {
        void run(DartExecutor executor);
    }

    /** What runs, as Dart would after the engine starts, when an engine executes that callback. */
    public static void registerDartEntrypoint(String callbackName, DartEntrypoint entrypoint) {
        entrypoints.put(callbackName, entrypoint);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartCallback(DartCallback dartCallback) {
        DartEntrypoint entrypoint = entrypoints.get(dartCallback.callbackHandle.callbackName);
        if (entrypoint != null) main.post(() -> entrypoint.run(this));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
            queues.remove(channel);
            return;
        }
        handlers.put(channel, handler);
        if (taskQueue != null) queues.put(channel, taskQueue);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        sentToDart.add(new Object[] {channel, message});
        BinaryMessageHandler dart = dartHandlers.get(channel);
        if (dart != null) {
            dart.onMessage(message, callback == null ? r -> {} : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /** The Dart side calls a platform channel; the reply comes back through reply. */
    public void dispatchFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        TaskQueue queue = queues.get(channel);
        Runnable run = () -> handler.onMessage(message, reply);
        if (queue != null) {
            threads.computeIfAbsent(queue, q -> Executors.newSingleThreadExecutor()).execute(run);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            main.post(run);
        }
    }

    /** The Dart side's handler of messages sent to it on channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Each message sent toward Dart so far, as {channel, message}. */
    public List<Object[]> getSentToDart() {
        return new ArrayList<>(sentToDart);
    }

    public Set<String> getChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }
}
