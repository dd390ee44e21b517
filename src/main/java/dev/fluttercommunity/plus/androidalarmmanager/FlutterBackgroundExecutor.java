package dev.fluttercommunity.plus.androidalarmmanager;

import io.flutter.FlutterInjector;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import io.flutter.view.FlutterCallbackInformation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Runs Dart alarm callbacks in a separate background Flutter engine. It counts as running only
 * after the Dart dispatcher reports readiness over the method channel.
 */
public class FlutterBackgroundExecutor implements MethodChannel.MethodCallHandler {

	private static final String TAG = "FlutterBackgroundExecutor";
	private static final String CALLBACK_HANDLE_KEY = "callback_handle";

	private MethodChannel backgroundChannel;
	private FlutterEngine backgroundFlutterEngine;
	/**
	 * Set only when Dart calls "AlarmService.initialized". Atomic so threads other than the
	 * channel's see the change.
	 */
	private final AtomicBoolean isCallbackDispatcherReady = new AtomicBoolean(false);

	/**
	 * Startet den Hintergrundprozess, wenn er nicht bereits läuft.
	 */
	public void startBackgroundIsolate(Context context) {
		if (isRunning()) {
			return;
		}

		// Erhalte den gespeicherten Callback-Handle
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(
						"dev.fluttercommunity.plus.android_alarm_manager_plugin", Context.MODE_PRIVATE);
		// 0 when no handle was stored via setCallbackDispatcher.
		long callbackHandle = sharedPreferences.getLong(CALLBACK_HANDLE_KEY, 0);
		startBackgroundIsolate(context, callbackHandle);
	}

	public void startBackgroundIsolate(Context context, long callbackHandle) {
		// An engine that exists but is not yet ready still counts as started, so a second start is
		// refused.
		if (backgroundFlutterEngine != null) {
			Log.e(TAG, "Background isolate already started");
			return;
		}
		Log.i("FlutterBackgroundExecutor", "Starting AlarmService...");

		if (!isRunning()) {
			backgroundFlutterEngine = new FlutterEngine(context, null);

			String appBundlePathKey = FlutterInjector.instance().flutterLoader().findAppBundlePath();

			// Callback-Informationen zum Handle nachschlagen.
			AssetManager assetManager = context.getAssets();
			FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
			// Returning here leaves backgroundFlutterEngine set, so later start calls return at
			// the check above.
			if (callbackInfo == null) {
				Log.e(TAG, "Fatal: failed to find callback");
				return;
			}

			// Verbinde Hintergrund-FlutterEngine mit Executor und MethodChannel.
			DartExecutor executor = backgroundFlutterEngine.getDartExecutor();
			// The channel handler is registered before the Dart entrypoint runs, so the
			// dispatcher's initialized call finds a handler.
			initializeMethodChannel(executor);
			executor.executeDartCallback(new DartExecutor.DartCallback(assetManager, appBundlePathKey, callbackInfo));
		}
	}

	/**
	 * Baut einen MethodChannel auf, um von Dart aus Methoden in den Hintergrundprozess aufrufen zu können.
	 */
	private void initializeMethodChannel(BinaryMessenger binaryMessenger) {
		/*
		 * The MethodChannel is used to communicate with the Flutter callback dispatcher. It is
		 * only used for acknowledging that the callback dispatcher is ready to communicate and
		 * to pass the callback dispatcher its callback.
		 */
		backgroundChannel = new MethodChannel(binaryMessenger, "dev.fluttercommunity.plus/android_alarm_manager_background", JSONMethodCodec.INSTANCE, null);
		backgroundChannel.setMethodCallHandler(this);
	}

	private void onInitialized() {
		isCallbackDispatcherReady.set(true);
		// Signalisiere AlarmService, dass der Executor jetzt bereit ist, Aufgaben auszuführen.
		AlarmService.onInitialized();
	}

	/** Stores the Dart callback handle of the callback dispatcher */
	public static void setCallbackDispatcher(Context context, long callbackHandle) {
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("dev.fluttercommunity.plus.android_alarm_manager_plugin", Context.MODE_PRIVATE);
		// apply() persists asynchronously; the new value is readable from these preferences
		// immediately.
		sharedPreferences.edit().putLong(CALLBACK_HANDLE_KEY, callbackHandle).apply();
	}

	public void executeDartCallbackInBackgroundIsolate(Intent intent, final CountDownLatch latch) {
		// 0 when the intent carries no handle.
		long callbackHandle = intent.getLongExtra("callbackHandle", 0);

		JSONObject paramsJson = null;
		String params = intent.getStringExtra("params");
		// Null or empty params are sent to Dart as null. Invalid JSON throws below and nothing is
		// sent.
		if (!TextUtils.isEmpty(params)) {
			try {
				paramsJson = new JSONObject(params);
			} catch (JSONException e) {
				throw new IllegalArgumentException("Can not convert 'params' to JsonObject", e);
			}
		}

		// -1 when the intent carries no id.
		int requestCode = intent.getIntExtra("id", -1);

		// Wenn ein Latch übergeben wurde, wird er heruntergezählt, sobald die Dart-Seite antwortet.
		MethodChannel.Result result =
				latch != null
						? new MethodChannel.Result() {
							@Override
							public void success(Object result) {
								latch.countDown();
							}

							@Override
							public void error(
									String errorCode,
									String errorMessage,
									Object errorDetails) {
								latch.countDown();
							}

							@Override
							public void notImplemented() {
								latch.countDown();
							}
						}
						: null;
		// Rufe den Dart-Callback im Hintergrund-Isolate auf.
		backgroundChannel.invokeMethod(
				"invokeAlarmManagerCallback", new Object[] {callbackHandle, requestCode, paramsJson}, result);
	}

	public boolean isRunning() {
		return isCallbackDispatcherReady.get();
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		String method = call.method;
		try {
			// Only this method is handled; any other name is answered with notImplemented.
			if (method.equals("AlarmService.initialized")) {
				onInitialized();
				result.success(true);
			} else {
				result.notImplemented();
			}
		} catch (PluginRegistrantException e) {
			result.error("error", "AlarmManager error: " + e.getMessage(), null);
		}
	}
}
