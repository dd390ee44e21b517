package sql;

import X2.t_2;

import f3.a_2;
import f3.b_2;

import java.sql.Timestamp;
import java.util.Date;

public final class SqlTimestampTypeAdapter extends t_2 {
  public static final SqlTimestampTypeAdapterFactory FACTORY = new SqlTimestampTypeAdapterFactory();

  public final t_2 dateAdapter;

  public SqlTimestampTypeAdapter(t_2 dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public final Object read(a_2 in) {
    // A null from the Date adapter stays null. Otherwise the same millisecond instant is rewrapped
    // as a Timestamp.
    Date date = (Date) dateAdapter.read(in);
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override
  public final void write(b_2 out, Object value) {
    // Timestamp extends Date, so the Date adapter writes it directly.
    dateAdapter.write(out, value);
  }
}
