/*
 * Gson factory that answers only for the exact raw type java.sql.Timestamp. It wraps whatever
 * adapter Gson has for java.util.Date.
 */
package sql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.util.Date;

public class SqlTimestampTypeAdapterFactory implements TypeAdapterFactory {
  @Override
  public final TypeAdapter create(Gson gson, TypeToken type) {
    if (type.getRawType() != Timestamp.class) {
      return null;
    }

    // Looking up through gson picks up any Date adapter registered on that Gson instance.
    TypeAdapter dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
    return new SqlTimestampTypeAdapter(dateAdapter);
  }
}
