/*
 * Downloads a zip archive in the background and extracts each entry into an app-private directory,
 * "sounds" when the entry name contains "mp3" and "images" otherwise, then reports 1 or 0 to the
 * callback on the main thread. Existing files are kept except original .jpg assets, and entries
 * that resolve outside their directory are skipped. Nested finally blocks close the zip stream and
 * disconnect even when extraction fails.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LevelDownloadTask extends AsyncTask<String, Integer, Integer> {

    private WeakReference<Context> contextRef;
    private LevelCallback callback;
    private String url;

    public LevelDownloadTask(Context context, String url, LevelCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected Integer doInBackground(String... args) {
        // A cleared reference leaves context null, so getDir throws on the first entry and the
        // task returns 0.
        Context context = contextRef.get();
        try {
            URL url = null;
            try {
                url = new URL(this.url );
            } catch (MalformedURLException e) {
                return 0;
            }

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            try {
            httpConnection.connect();

            InputStream input = httpConnection.getInputStream();
            ZipInputStream zis = new ZipInputStream(input);
            try {
            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                Log.d("debug", "FOLLOW - name of cur file to write " + filename);
                // The test is a substring match on the whole name, so "intro.mp3" goes to sounds
                // and "cat.png" to images.
                File rootDir = context.getDir(filename.contains("mp3") ? "sounds" : "images", Context.MODE_PRIVATE);
                // Canonicalizing resolves ".." parts, so an entry named "../x.png" lands in the
                // directory's parent and is skipped below.
                File file = new File(rootDir, filename);
                // Skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                // Original .jpg assets are always overwritten
                Boolean isNewOriginalAsset = filename.contains(".jpg") && !filename.contains("_art") && !filename.contains("_card");
                if (!file.exists() || isNewOriginalAsset) {
                    {
                        BufferedOutputStream outPut = new BufferedOutputStream(new FileOutputStream(file));
                        // The finally always closes the output, and deletes the file only when the
                        // copy did not finish.
                        boolean written = false;
                        try {
                        byte buffer[] = new byte[2048];
                        int dataSize;
                        // zis.read returns -1 at the end of the current entry rather than the
                        // whole archive, so the loop copies exactly one entry.
                        while ((dataSize = zis.read(buffer)) != -1) {
                            outPut.write(buffer, 0, dataSize);
                        }
                        outPut.flush();
                        written = true;
                        } finally {
                        outPut.close();
                        if (!written) file.delete();
                        }
                    }
                }
                else {
                    Log.d("debug", "FOLLOW - download asset - file already exists " + filename);
                }
                zis.closeEntry();
            }
            } finally {
            zis.close();
            }
            input.close();
            } finally {
            httpConnection.disconnect();
            }

        } catch (Exception e) {
            Log.d("LEXIPAL", "FOLLOW - download level task exception " + e.getLocalizedMessage());
            // One failure stops the remaining entries; files already extracted stay on disk, and the
            // one cut short is deleted.
            return 0;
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
