// Stand-in for media3's DataSource (androidx.media3.datasource), close() only.
package datasource;

import java.io.IOException;

public interface DataSource {
    void close() throws IOException;
}
