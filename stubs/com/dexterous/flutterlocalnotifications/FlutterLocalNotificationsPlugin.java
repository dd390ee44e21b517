// Stand-in for flutter_local_notifications' Android plugin (a pub package with no Maven
// artifact): only cancelAll, which cancels this app's notifications.
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationManager;
import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterLocalNotificationsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context applicationContext;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "dexterous.com/flutter/local_notifications");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("cancelAll".equals(call.method)) {
            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            result.success(null);
        } else {
            // Here every method except cancelAll, initialize and show included, gets
            // notImplemented; the real plugin handles those methods.
            result.notImplemented();
        }
    }
}
