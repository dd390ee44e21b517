// Stand-in for the Flutter embedding's JSONMethodCodec: values cross as JSON (arrays, lists and
// maps become JSONArray and JSONObject).
package io.flutter.plugin.common;

import org.json.JSONObject;

public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    @Override
    public Object encode(Object value) {
        return value == null ? null : JSONObject.wrap(value);
    }
}
