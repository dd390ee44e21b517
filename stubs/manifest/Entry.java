// Stand-in for media3's DASH BaseUrl.
package manifest;

public final class Entry {
    public final String url;

    public Entry(String url) {
        this.url = url;
    }
}
