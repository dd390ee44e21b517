/*
 * Adapts java.sql.Timestamp by delegating to Gson's adapter for java.util.Date. Reads turn the
 * returned Date's milliseconds into a Timestamp. Writes pass the value straight through, because
 * Timestamp is a subclass of java.util.Date.
 */
package sql;

import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public final class SqlTimestampTypeAdapter extends TypeAdapter {
  public static final SqlTimestampTypeAdapterFactory FACTORY = new SqlTimestampTypeAdapterFactory();

  public final TypeAdapter dateAdapter;

  public SqlTimestampTypeAdapter(TypeAdapter dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public final Object read(JsonReader in) throws IOException {
    Date date = (Date) dateAdapter.read(in);
    // Null from the delegate stays null. The millisecond constructor keeps precision only down to
    // milliseconds.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override
  public final void write(JsonWriter out, Object value) throws IOException {
    dateAdapter.write(out, value);
  }
}
