// Stand-in for media3's DASH Representation: its base URLs and cache key.
package manifest;

import java.util.List;

public class Builder {
    public final List<Entry> baseUrls;
    private final String cacheKey;

    public Builder(List<Entry> baseUrls, String cacheKey) {
        this.baseUrls = baseUrls;
        this.cacheKey = cacheKey;
    }

    public String cacheKey() {
        return cacheKey;
    }
}
