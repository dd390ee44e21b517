// Stand-in for the Flutter embedding's MethodChannel (io.flutter.plugin.common). A reply envelope
// is a list: ["success", value] or ["error", code, message, details]; null means notImplemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this(messenger, name, codec, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            try {
                handler.onMethodCall(new MethodCall(call.method, codec.encode(call.arguments)),
                        new Result() {
                            // A Result that is called twice replies twice here, while Flutter's
                            // messenger throws on a second reply.
                            @Override
                            public void success(Object result) {
                                reply.reply(Arrays.asList("success", codec.encode(result)));
                            }

                            @Override
                            public void error(String code, String message, Object details) {
                                reply.reply(Arrays.asList("error", code, message, codec.encode(details)));
                            }

                            @Override
                            public void notImplemented() {
                                reply.reply(null);
                            }
                        });
            } catch (RuntimeException e) {
                // The details here are the exception's string, while Flutter's channel sends the
                // stack trace.
                reply.reply(Arrays.asList("error", "error", e.getMessage(), String.valueOf(e)));
            }
        }, taskQueue);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, codec.encode(arguments)),
                callback == null ? null : envelope -> deliver(envelope, callback));
    }

    private static void deliver(Object envelope, Result callback) {
        if (envelope == null) {
            callback.notImplemented();
            return;
        }
        List<?> e = (List<?>) envelope;
        if ("success".equals(e.get(0))) {
            callback.success(e.get(1));
        } else {
            callback.error((String) e.get(1), (String) e.get(2), e.get(3));
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
