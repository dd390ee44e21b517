package sql;

import X2.e_2;
import X2.t_2;
import X2.u_2;

import e3.a_2;

import java.sql.Timestamp;
import java.util.Date;

public class SqlTimestampTypeAdapterFactory implements u_2 {
  @Override
  public final t_2 create(e_2 gson, a_2 type) {
    if (type.getRawType() != Timestamp.class) {
      return null;
    }

    // Timestamps reuse this Gson instance's Date adapter, so its formatting settings apply.
    t_2 dateAdapter = gson.c(a_2.get(Date.class));
    return new SqlTimestampTypeAdapter(dateAdapter);
  }
}
