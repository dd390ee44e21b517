package sql;

import X2.e_2;
import X2.j;
import X2.t_2;
import X2.u_2;

import e3.a_2;

import f3.b_2;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class SqlTimeTypeAdapter extends t_2 {
  public static final u_2 FACTORY = new u_2() {
    @Override
    public final t_2 create(e_2 gson, a_2 type) {
      // Returning null for any other type lets Gson try other factories.
      return type.getRawType() == Time.class ? new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * Uses a 12-hour clock with an AM/PM marker: 14:05:09 formats as "02:05:09 PM" in an English
   * locale. Not thread-safe, so it is only used while synchronized.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {}

  @Override
  public final Object read(f3.a_2 in) {
    if (in.U() == 9) {
      in.Q();
      return null;
    }
    String s = in.S();
    synchronized (this) {
      // Parsing may change the formatter's time zone, so the zone is saved here and restored in
      // finally.
      TimeZone tz = format.getTimeZone();
      try {
        Date date = format.parse(s);
        // The parsed value has no date fields, so its day defaults to the epoch day.
        return new Time(date.getTime());
      } catch (ParseException e) {
        throw new j("Failed parsing '" + s + "' as SQL Time; at path " + in.B(), e);
      } finally {
        format.setTimeZone(tz);
      }
    }
  }

  @Override
  public final void write(b_2 out, Object value) {
    Time timeValue = (Time) value;
    if (timeValue == null) {
      out.A();
      return;
    }
    String timeString;
    synchronized (this) {
      timeString = format.format(timeValue);
    }
    out.O(timeString);
  }
}
