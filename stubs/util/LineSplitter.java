// Stand-in for media3's Assertions.checkStateNotNull, under the name the fragment uses.
package util;

public final class LineSplitter {
    private LineSplitter() {}

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) throw new IllegalStateException(errorMessage);
        return reference;
    }
}
