/*
 * Callback with one method that receives a nullable boxed Integer value.
 */
package app.download;

public interface LevelCallback {
    void onDownloadFinished(Integer value);
}
