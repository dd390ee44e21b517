package sql;

import X2.e_2;
import X2.j;
import X2.t_2;
import X2.u_2;

import e3.a_2;

import f3.b_2;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class SqlDateTypeAdapter extends t_2 {
  public static final u_2 FACTORY = new u_2() {
    @Override
    public final t_2 create(e_2 gson, a_2 type) {
      // Returning null for any other type lets Gson try other factories.
      return type.getRawType() == Date.class ? new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is only used inside synchronized
   * blocks. The pattern uses the default locale and time zone.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {}

  @Override
  public final Object read(f3.a_2 in) {
    if (in.U() == 9) {
      in.Q();
      return null;
    }
    String s = in.S();
    synchronized (this) {
      // Parsing may change the formatter's time zone, so the zone is saved here and restored in
      // finally for later calls.
      TimeZone tz = format.getTimeZone();
      try {
        java.util.Date d = format.parse(s);
        // Keeps the parsed millisecond instant, rewrapped as java.sql.Date.
        return new Date(d.getTime());
      } catch (ParseException e) {
        throw new j("Failed parsing '" + s + "' as SQL Date; at path " + in.B(), e);
      } finally {
        format.setTimeZone(tz);
      }
    }
  }

  @Override
  public final void write(b_2 out, Object value) {
    Date date = (Date) value;
    if (date == null) {
      out.A();
      return;
    }
    String dateString;
    synchronized (this) {
      dateString = format.format(date);
    }
    out.O(dateString);
  }
}
