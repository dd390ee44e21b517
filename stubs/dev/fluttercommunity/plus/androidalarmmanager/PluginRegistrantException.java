// Stand-in for android_alarm_manager_plus's PluginRegistrantException.
package dev.fluttercommunity.plus.androidalarmmanager;

public class PluginRegistrantException extends RuntimeException {}
