/*
 * Gson adapter that reads and writes java.sql.Date as text in the "MMM d, yyyy" pattern. Its
 * factory makes an adapter only for the exact raw type java.sql.Date. For other types it returns
 * null, so Gson goes on to other factories. Reads parse the string with one shared
 * SimpleDateFormat and convert the epoch milliseconds. Writes format the value back through the
 * same formatter.
 */
package sql;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class SqlDateTypeAdapter extends TypeAdapter {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public final TypeAdapter create(Gson gson, TypeToken type) {
      return type.getRawType() == Date.class ? new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat keeps mutable state, so every use below locks the adapter. Month names follow
   * the default locale.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {}

  @Override
  public final Object read(JsonReader in) throws IOException {
    // JSON null becomes Java null, and the token is consumed so the reader moves past it.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    synchronized (this) {
      // The time zone is saved and put back in finally, so it is unchanged after the call whether
      // parsing succeeds or throws.
      TimeZone tz = format.getTimeZone();
      try {
        java.util.Date d = format.parse(s);
        // The parsed java.util.Date carries epoch milliseconds, and these build the java.sql.Date
        // that is returned.
        return new Date(d.getTime());
      } catch (ParseException e) {
        throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPreviousPath(), e);
      } finally {
        format.setTimeZone(tz);
      }
    }
  }

  @Override
  public final void write(JsonWriter out, Object value) throws IOException {
    // A value that is not a Date fails this cast; null is written as JSON null.
    Date date = (Date) value;
    if (date == null) {
      out.nullValue();
      return;
    }
    String dateString;
    synchronized (this) {
      dateString = format.format(date);
    }
    out.value(dateString);
  }
}
