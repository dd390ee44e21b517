// Stand-in for the workmanager Flutter plugin's input-data builder: the Dart task name, its
// payload (as JSON) and the unique name, under keys of this stand-in's own.
package taskinput;

import androidx.work.Data;
import java.util.Map;
import org.json.JSONObject;

public final class TaskInput {
    public static final String DART_TASK = "dart_task";
    public static final String PAYLOAD = "payload";
    public static final String UNIQUE_NAME = "unique_name";

    private TaskInput() {}

    public static Data build(String taskName, Map<String, ?> payload, Object unused, String uniqueName) {
        return new Data.Builder()
                .putString(DART_TASK, taskName)
                .putString(PAYLOAD, payload == null ? null : new JSONObject(payload).toString())
                .putString(UNIQUE_NAME, uniqueName)
                .build();
    }
}
