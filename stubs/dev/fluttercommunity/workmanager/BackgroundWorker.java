// Stand-in for the workmanager Flutter plugin's BackgroundWorker: no Dart runs here, so it records
// the task it was given (the Dart task name and payload) and succeeds.
package dev.fluttercommunity.workmanager;

import android.content.Context;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundWorker extends Worker {
    /** The input data of each task run, in order. */
    public static final List<androidx.work.Data> RUNS = new CopyOnWriteArrayList<>();

    public BackgroundWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        RUNS.add(getInputData());
        return Result.success();
    }
}
