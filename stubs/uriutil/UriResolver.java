// Stand-in for media3's UriUtil.resolveToUri; java.net.URI does the RFC 3986 resolution.
package uriutil;

import android.net.Uri;
import java.net.URI;

public final class UriResolver {
    private UriResolver() {}

    public static Uri resolveToUri(String baseUri, String referenceUri) {
        return Uri.parse(URI.create(baseUri == null ? "" : baseUri)
                .resolve(referenceUri == null ? "" : referenceUri).toString());
    }
}
