// Stand-in for androidx.lifecycle's internal SynchronizedObject (a plain lock object).
package sync;

public final class SyncObject {}
