/*
 * Single-method callback receiving a boxed Integer, which may be null.
 */
package app.download;

public interface ImageCallback {
    void onDownloadFinished(Integer value);
}
