/*
 * Downloads one URL in the background into the app-private "images" directory under the given file
 * name, then hands the outcome to the callback on the main thread. doInBackground returns 1 when
 * the file was written or already existed, and 0 on a malformed URL or any exception. The execute
 * arguments are ignored, since the URL and file name come from the constructor.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Held weakly so the task does not keep the Context alive; if it has been cleared, getDir
     * throws and the task yields 0.
     */
    private WeakReference<Context> contextRef;
    private ImageCallback callback;
    private String url;
    private String fileName;

    public ImageDownloadTask(Context context, String url, String fileName, ImageCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    protected Integer doInBackground(String... args) {
        Context context = contextRef.get();
        HttpURLConnection httpConnection = null;
        InputStream input = null;

        try {
            URL url = null;
            try {
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                return 0;
            }

            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.connect();

            input = httpConnection.getInputStream();

            File rootDir = context.getDir("images", Context.MODE_PRIVATE);
            File file = new File(rootDir, fileName);
            // An existing file is kept as it is and the response body is left unread.
            if(!file.exists()) {
                BufferedOutputStream outPut = new BufferedOutputStream(new FileOutputStream(file));
                // If reading or writing throws, written stays false, so the finally closes the
                // stream and deletes the partial file before the exception reaches the outer catch
                // and the task returns 0.
                boolean written = false;
                try {
                    byte buffer[] = new byte[2048];
                    int dataSize;
                    while ((dataSize = input.read(buffer)) != -1) {
                        outPut.write(buffer, 0, dataSize);
                    }
                    outPut.flush();
                    outPut.close();
                    written = true;
                } finally {
                    if (!written) {
                        try {
                            outPut.close();
                        } catch (IOException ignored) {
                        }
                        file.delete();
                    }
                }
            }
            else {
                Log.d("debug", "FOLLOW - download asset - file already exists " + fileName);
            }
            input.close();
            httpConnection.disconnect();

        } catch (Exception e) {
            Log.d("LEXIPAL", "FOLLOW - download level image task exception " + e.getLocalizedMessage());
            return 0;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return 1;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

    }

    @Override
    protected void onPostExecute(Integer value){
        this.callback.onDownloadFinished(value);
    }
}
