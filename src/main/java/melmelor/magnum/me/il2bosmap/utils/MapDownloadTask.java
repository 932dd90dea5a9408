package melmelor.magnum.me.il2bosmap.utils;

import okhttp3.ResponseBody;

import retrofit2.Response;

import android.content.Context;
import android.os.AsyncTask;

import app.network.ApiProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Represents an AsyncTask to download and extract a map
 */
public class MapDownloadTask extends AsyncTask<Response<ResponseBody>, Integer, Boolean> {

    private Context context;
    /**
     * Assigned in startDownload, which must run before cancelDownload.
     */
    private retrofit2.Call call;
    private DownloadCallback callback;
    private String mapId;

    /**
     * Creates a new MapDownloadTask
     * @param appContext - Needed to resolve path where maps are saved
     * @param mapId - ID of map being downloaded
     * @param callback - callback interface to relay information to on events
     */
    public MapDownloadTask(Context appContext, String mapId, DownloadCallback callback) {
        context = appContext;
        this.mapId = mapId;
        this.callback = callback;
    }

    /**
     * Downloads the ZIP file for the given map ID.
     * @return True after completion or false if cancelled or download fails
     */
    private boolean downloadZip(ResponseBody response, String mapId) {
        try {
            File tmpDir =
                    new File(context.getExternalFilesDir(null) + "/il2maps/tmp");
            // Proceeds only when the tmp directory exists or can be created; otherwise the method
            // returns false.
            if ((tmpDir.exists() && tmpDir.isDirectory()) || tmpDir.mkdirs()) {
                File outputFile =
                        new File(context.getExternalFilesDir(null) +
                                "/il2maps/tmp/" + mapId + ".zip");

                if (outputFile.isFile()) {
                    outputFile.delete();
                }

                InputStream in = null;
                OutputStream out = null;

                try {
                    byte data[] = new byte[4096];

                    in = response.byteStream();
                    out = new FileOutputStream(outputFile);

                    long count = 0;
                    // Cancellation is checked between 4 KB chunks, so a cancel takes effect within
                    // one read.
                    while (!isCancelled()) {
                        int read = in.read(data);
                        if (read == -1)
                            break;

                        out.write(data, 0, read);
                        count += read;
                        // The second value 0 marks the download as still running. The byte count
                        // is exact only up to Integer.MAX_VALUE.
                        publishProgress((int) count, 0);
                    }

                    // The partial ZIP left by a cancel is deleted later in doInBackground.
                    if (isCancelled()) {
                        return false;
                    }

                    out.flush();
                    // The last report carries flag 1, which onProgressUpdate turns into the
                    // boolean passed to onProgress.
                    publishProgress((int) count, 1);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    return false;
                } finally {
                    // Streams are closed on every path, including the early return on cancel.
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Performs the extraction of the map ZIP file
     */
    private boolean extractMap(String mapId) {
        File outputDir = null;
        File backupDir = null;

        try {
            String inputFile =
                    context.getExternalFilesDir(null) + "/il2maps/tmp/" + mapId + ".zip";
            String backupOutputPath =
                    context.getExternalFilesDir(null) + "/il2maps/" + mapId + "_bak";

            FileInputStream fis = new FileInputStream(inputFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

            byte[] buffer = new byte[4096];
            int count;
            ZipEntry ze;

            String outputPath =
                    context.getExternalFilesDir(null) + "/il2maps/" + mapId + "/";
            outputDir = new File(outputPath);
            backupDir = new File(backupOutputPath);

            // A stale backup from an earlier run is removed so the rename below has a free target.
            if (backupDir.isDirectory()) {
                FileUtils.deleteRecursively(backupOutputPath);
            }

            // The existing map is moved aside rather than deleted, so it can be restored if
            // extraction is cancelled.
            if (outputDir.isDirectory()) {
                // Move the existing map directory to the backup directory.
                outputDir.renameTo(backupDir);
            }

            // After a successful rename, the map directory no longer exists and is recreated
            // empty.
            if (!outputDir.isDirectory()) {
                outputDir.mkdirs();
            }

            // Cancellation stops the loop before the next entry is read.
            while ((ze = zis.getNextEntry()) != null && !isCancelled()) {
                String fileName = ze.getName();
                // Skip entries that would resolve outside the map directory
                if (!new File(outputPath + fileName).getCanonicalPath()
                        .startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    // Example: the entry ../x.json resolves to il2maps/x.json and is skipped. The
                    // trailing separator also stops a sibling such as <mapId>_bak from passing the
                    // prefix test.
                    continue;
                }
                if (ze.isDirectory()) {
                    // Create all necessary sub-folders in output path
                    File subfolder = new File(outputPath + fileName);
                    // mkdirs also returns false for a folder that already exists; extraction
                    // continues either way.
                    subfolder.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outputPath + fileName);

                // A cancel mid-entry leaves this file truncated, but the whole output is discarded
                // below.
                while ((count = zis.read(buffer)) != -1 && !isCancelled()) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();

            if (isCancelled()) {
                // Cancelled, delete extracted files and restore
                // original map files

                // Delete new extraction directory
                FileUtils.deleteRecursively(outputPath);

                if (backupDir.isDirectory()) {
                    // Move backup directory into place
                    backupDir.renameTo(outputDir);
                }

                return false;
            }

            // The backup is dropped only after a complete, uncancelled extraction.
            FileUtils.deleteRecursively(backupOutputPath);

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After an IO error during extraction, the half-extracted map is dropped and the previous
        // one is moved back from the _bak directory, as after a cancel.
        if (outputDir != null) {
            FileUtils.deleteRecursively(outputDir.getPath());
            if (backupDir.isDirectory()) {
                backupDir.renameTo(outputDir);
            }
        }
        return false;

    }

    /**
     * Cancels any download/extraction currently in progress and shuts down the task.
     */
    public void cancelDownload() {
        if (!call.isCanceled()) {
            call.cancel();
        }

        // cancel(false) does not interrupt the worker thread; the copy and extract loops poll
        // isCancelled instead.
        if (getStatus() != Status.FINISHED) {
            cancel(false);
        }
    }

    /**
     * Downloads a single given map file
     */
    @Override
    protected Boolean doInBackground(Response<ResponseBody>... params) {
        // startDownload passes exactly the one response it received.
        if (params == null || params.length != 1) {
            throw new RuntimeException("Exactly one Response object must be given to the AsyncTask");
        }

        boolean success = false;

        // Extraction runs only after a full, uncancelled download.
        if (downloadZip(params[0].body(), mapId)) {
            success = extractMap(mapId);
        }

        // The temporary ZIP is removed whatever the outcome, including failed or cancelled runs.
        File outputFile =
                new File(context.getExternalFilesDir(null) + "/il2maps/tmp/" + mapId + ".zip");
        if (outputFile.exists()) {
            outputFile.delete();
        }

        return success;
    }

    /**
     * Triggers on starting download/extracting a map.
     * Binds to progress and completion events.
     */
    public void startDownload() {
        call = ApiProvider.getApi().downloadMap(mapId);

        // The request runs asynchronously; the task itself starts only after a successful response
        // arrives.
        call.enqueue(new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, Response response) {
                if (response.isSuccessful()) {
                    callback.onDownloadStarted(mapId, response);
                    // The thread pool executor lets several map downloads run in parallel instead
                    // of queueing on AsyncTask's serial executor.
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                } else {
                    // Server error
                    callback.onServerError(mapId, response);
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                callback.onRequestFailed(mapId);
            }
        });
    }

    /**
     * Publishes current progress on map download.
     * @param values bytes downloaded so far, and 1 once the download is complete (0 otherwise)
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the byte count so far; values[1] above zero marks the final download
        // report.
        int bytesRead = values[0];
        boolean extractDone = values[1] > 0;

        callback.onProgress(mapId, bytesRead, extractDone);
    }

    /**
     * Called on completion of a map download.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDownloadFinished(mapId, success);
    }

    /**
     * onProgress and onDownloadFinished arrive on the main thread through AsyncTask. After a
     * cancel, AsyncTask skips onPostExecute, so onDownloadFinished is not called.
     */
    public static interface DownloadCallback {
        void onDownloadStarted(String mapId, Response<ResponseBody> response);
        void onProgress(String mapId, int byteCount, boolean extractingNow);
        void onServerError(String mapId, Response<ResponseBody> response);
        void onRequestFailed(String mapId);
        void onDownloadFinished(String mapId, boolean success);
    }
}
