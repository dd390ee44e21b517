// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), which is not on
// Maven Central. Messages pass in-process as Java objects; no bytes cross to a Dart VM.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Marks handlers that run off the platform thread. */
    interface TaskQueue {}

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** reply is a MethodChannel envelope, or null when nothing handled the message. */
        void reply(Object reply);
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue() {};
    }

    /** Sends a message toward the Dart side. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the platform side's handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
