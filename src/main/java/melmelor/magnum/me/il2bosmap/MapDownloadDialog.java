/*
 * Runs one map download behind a progress dialog and reports the result to the host activity,
 * which must implement MapDownloadListener. Once the dialog shows, the buttons are wired and a
 * MapDownloadTask starts, answering through the DownloadCallback methods. The start callback sets
 * the bar's range from Content-Length. Progress moves the bar, or switches it to indeterminate
 * while the file is unpacked, and errors reveal the retry button. A successful unpack registers
 * the map with MapManager, tells the listener and closes the dialog; cancelling stops the task and
 * tells the listener.
 */
package melmelor.magnum.me.il2bosmap;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import okhttp3.ResponseBody;
import retrofit2.Response;

import melmelor.magnum.me.il2bosmap.utils.FileUtils;
import melmelor.magnum.me.il2bosmap.utils.MapDownloadTask;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

import java.io.IOException;

public class MapDownloadDialog extends DialogFragment implements MapDownloadTask.DownloadCallback {
    private MapDownloadListener listener;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Size of the download in bytes, from the Content-Length header; kept so the bar's max can be
     * restored when the dialog is shown again.
     */
    private int totalBytes;
    private String mapName;
    private MapDownloadTask downloader;
    private Button retryButton;
    /**
     * True between attach and detach. Progress updates arriving while it is false are dropped,
     * since getString needs an attached fragment.
     */
    private boolean attached;

    public interface MapDownloadListener {
        void onMapDownloaded(String mapName);
        void onDownloadCancelled(String mapName);
    }

    /**
     * Only a task still running and not yet cancelled is cancelled, with its request. Its thread is
     * not interrupted. The listener hears of cancellation either way.
     */
    private void cancelDownload() {
        if (downloader != null && downloader.getStatus() != AsyncTask.Status.FINISHED
                && !downloader.isCancelled()) {
            downloader.cancelDownload();
        }

        listener.onDownloadCancelled(mapName);
        dismiss();
    }

    private void startDownload() {
        statusText.setText(R.string.connecting);
        // A retry after a failed unpack shows real progress again.
        progressBar.setIndeterminate(false);

        // Each attempt, including a retry, gets a new task, and the field points at the latest
        // one, which the cancel and failure checks look at.
        downloader = new MapDownloadTask(getActivity(), mapName, this);
        downloader.startDownload();
    }

    private void dismissAndCancel() {
        cancelDownload();
        dismiss();
    }

    public static MapDownloadDialog newInstance(String mapName) {
        MapDownloadDialog fragment = new MapDownloadDialog();

        Bundle args = new Bundle();
        args.putString("download_map", mapName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDownloadStarted(String map, Response response) {
        // Content-Length must be present and fit an int. The size is shown in MB: for example,
        // 5,000,000 bytes / 1024 gives 4882 as an integer, and / 1024.0f gives about 4.77.
        totalBytes = Integer.parseInt(response.headers().get("Content-Length"));

        progressBar.setMax(totalBytes);

        statusText.setText(getString(R.string.download_status, 0.0f,
                totalBytes / 1024 / 1024.0f));
    }

    @Override
    public void onProgress(String map, int progress, boolean indeterminate) {
        if (!attached) {
            return;
        }

        progressBar.setProgress(progress);

        // An indeterminate update marks the unpack step: the bar spins and the text switches to
        // the compress status instead of byte counts.
        if (indeterminate) {
            progressBar.setIndeterminate(true);
            statusText.setText(R.string.file_compress);
        } else {
            // Integer division by 1024 comes first, so sizes are truncated to whole KB before
            // being turned into MB.
            float currentStatus = progress / 1024 / 1024.0f;
            float maxStatus = totalBytes / 1024 / 1024.0f;
            statusText.setText(getString(R.string.download_status, currentStatus, maxStatus));
        }
    }

    @Override
    public void onServerError(String map, Response response) {
        retryButton.setVisibility(View.VISIBLE);
        statusText.setText(R.string.download_failed);
        try {
            // The server's error body text is shown; if reading it throws, a plain Error toast is
            // shown instead.
            Toast.makeText(getActivity(), "Error: " + ((ResponseBody) response.errorBody()).string(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String map) {
        // A cancelled request also ends here; the dialog is closed by then.
        if (downloader.isCancelled()) {
            return;
        }

        retryButton.setVisibility(View.VISIBLE);
        statusText.setText(R.string.download_failed);
        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadFinished(String map, boolean uncompressed) {
        // A false flag means the unpack failed, so the dialog stays open with retry shown.
        if (uncompressed) {
            MapManager.getInstance().addMapFromDisk(map);
            listener.onMapDownloaded(map);
            dismiss();
        } else {
            retryButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.download_failed);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        cancelDownload();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        try {
            // The host activity is the listener; one that doesn't implement MapDownloadListener
            // makes creation throw.
            listener = (MapDownloadListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Caller activity must implement MapDownloadDialogListener");
        }

        mapName = getArguments().getString("download_map");
        attached = true;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_download_progress, null);

        progressBar = (ProgressBar) content.findViewById(R.id.download_progress_bar);
        statusText = (TextView) content.findViewById(R.id.download_progress_status);
        TextView mapNameView = (TextView) content.findViewById(R.id.download_prompt);

        mapNameView.setText(
            getString(R.string.download_map, FileUtils.capitalizeWords(mapName))
        );

        // The positive button is labelled cancel and the negative one retry. The dialog can't be
        // cancelled by back or outside taps, so only these buttons end it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.downloading)
                .setView(content)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.retry, null)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog)dialogInterface;
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAndCancel();
                    }
                });

                retryButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Retry stays hidden until a failure callback shows it, and hides again as soon as
                // it is pressed.
                retryButton.setVisibility(View.INVISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        retryButton.setVisibility(View.INVISIBLE);
                        startDownload();
                    }
                });

                // Start a download only if no download task exists yet, once the dialog shows, so
                // that every answer finds its buttons.
                if (downloader == null) {
                    startDownload();
                } else {
                    // A task that already exists keeps running; only the bar's range needs
                    // restoring.
                    progressBar.setMax(totalBytes);
                }
            }
        });

        setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clearing the dismiss message of a retained fragment keeps view teardown on a
        // configuration change from dismissing the dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }
}
