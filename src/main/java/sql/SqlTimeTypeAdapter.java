/*
 * Gson adapter that reads and writes java.sql.Time as 12-hour text with an AM/PM marker. Its
 * factory makes an adapter only for the exact raw type java.sql.Time and returns null otherwise.
 * Reads parse through one shared SimpleDateFormat under a lock, and writes format through it.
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
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class SqlTimeTypeAdapter extends TypeAdapter {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public final TypeAdapter create(Gson gson, TypeToken type) {
      return type.getRawType() == Time.class ? new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * In "hh:mm:ss a", 14:05:09 is written as "02:05:09 PM" when the default locale uses English
   * markers. The formatter keeps mutable state, so each use locks the adapter.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {}

  @Override
  public final Object read(JsonReader in) throws IOException {
    // JSON null becomes Java null, and the token is consumed so the reader moves past it.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    synchronized (this) {
      // The time zone is saved and put back in finally, so it stays the same even when parsing
      // throws.
      TimeZone tz = format.getTimeZone();
      try {
        Date date = format.parse(s);
        // The parsed value has no date fields, so it falls on the epoch day in the formatter's
        // zone, and its milliseconds build the Time.
        return new Time(date.getTime());
      } catch (ParseException e) {
        throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPreviousPath(), e);
      } finally {
        format.setTimeZone(tz);
      }
    }
  }

  @Override
  public final void write(JsonWriter out, Object value) throws IOException {
    // A value that is not a Time fails this cast; null is written as JSON null.
    Time timeValue = (Time) value;
    if (timeValue == null) {
      out.nullValue();
      return;
    }
    String timeString;
    synchronized (this) {
      timeString = format.format(timeValue);
    }
    out.value(timeString);
  }
}
