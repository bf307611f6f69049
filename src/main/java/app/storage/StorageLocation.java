package app.storage;

import android.net.Uri;

import com.google.firebase.emulators.EmulatedServiceSettings;
import com.google.firebase.storage.network.NetworkRequest;

/**
 * Uri to a specific object contained within a bucket.
 *
 */
public class StorageLocation {
    private final Uri uri;
    private final Uri objectUri;
    private final Uri bucketUri;

    public StorageLocation(Uri uri, EmulatedServiceSettings options) {
        this.uri = uri;
        // The static production base, or the emulator host and port when configured. Only the
        // bucket and object segments depend on uri.
        if (options != null) {
            bucketUri = NetworkRequest.PROD_BASE_URL.buildUpon()
                    .scheme("http")
                    .encodedAuthority(options.getHost() + ":" + options.getPort())
                    .build();
        } else {
            bucketUri = NetworkRequest.PROD_BASE_URL;
        }
        String bucketName = uri.getAuthority();

        //[AUTH]/b/[BUCKET]/o/[PATH]
        Uri.Builder objectUri = bucketUri.buildUpon()
                .appendPath("b")
                .appendEncodedPath(bucketName);

        // uri.getPath() can be null or empty, and normalizePath maps both to "".
        String path = PathUtils.normalizePath(uri.getPath());
        // appendPath encodes the whole normalized path as one segment, so "/a/b" gives
        // .../o/a%2Fb.
        if (path.length() > 0 && !"/".equals(path)) {
            // the root path gets no object segment
            objectUri = objectUri.appendPath("o").appendPath(path);
        }
        this.objectUri = objectUri.build();
    }

    /**
     * The original Uri this {@link StorageLocation} was created from
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * The base Uri the object Uri is built from.
     */
    public Uri getBucketUri() {
        return bucketUri;
    }

    /**
     * A URL pointing at this specific resource.
     */
    public Uri getObjectUri() {
        return objectUri;
    }


}
