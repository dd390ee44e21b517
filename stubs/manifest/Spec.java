// Stand-in for media3's DASH RangedUri: a reference and the byte range in it.
package manifest;

public final class Spec {
    public final String reference;
    public final long start;
    public final long length;

    public Spec(String reference, long start, long length) {
        this.reference = reference;
        this.start = start;
        this.length = length;
    }
}
