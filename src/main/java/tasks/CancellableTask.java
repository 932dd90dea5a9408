/*
 * Sends one command to the integrator and hands the answer back to a dialog. The constructor
 * builds a CommandRequest and queues an HTTP POST of it as JSON on the data store's executor. The
 * reply is parsed with the store's Gson into the subclass's response type, and the outcome is
 * posted to the main thread. There onResult gets a successful response and onError gets any
 * failure message.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.external.ExternalServiceDialog;
import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.externalintegration.CommandRequest;

/**
 * One request to the integrator at http://ip:port, sent off the main thread as soon as the task
 * is made: a CommandRequest as JSON. The parsed answer reaches the dialog on the main thread,
 * never after cancel().
 */
public abstract class CancellableTask<T extends ServerResponse> {
    protected final ExternalServiceDialog dialog;
    /**
     * This is read when the posted result runs, so cancel only stops delivery; the HTTP exchange
     * still finishes on the executor.
     */
    private volatile boolean cancelled;

    protected CancellableTask(ExternalServiceDialog dialog, String ip, int port, Class<T> type,
                              String service, String command, String... args) {
        this.dialog = dialog;
        CommandRequest request = new CommandRequest();
        request.service = service;
        request.command = command;
        request.args = Arrays.asList(args);
        Handler main = new Handler(Looper.getMainLooper());
        dialog.getDataStore().getExecutor().execute(() -> {
            T response = null;
            String error;
            try {
                // The request always goes to the root path over plain HTTP.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/").openConnection();
                connection.setConnectTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(dialog.getDataStore().getGson().toJson(request).getBytes(StandardCharsets.UTF_8));
                }
                // getInputStream throws for an HTTP error status, which lands in the catch just
                // like a network failure.
                response = dialog.getDataStore().getGson().fromJson(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), type);
                // A reply that parses but reports failure turns its response text into the error;
                // an empty body parses to null and throws here, which is caught too.
                error = response.isSuccess() ? null : response.getResponse();
            } catch (Exception e) {
                // Any exception, including a parse error, becomes its toString text for onError.
                error = e.toString();
            }
            final T result = response;
            final String failure = error;
            main.post(() -> {
                if (cancelled) return;
                if (failure == null) {
                    onResult(result);
                } else {
                    onError(failure);
                }
            });
        });
    }

    public void cancel() {
        cancelled = true;
    }

    protected abstract void onResult(T response);

    /** By default the dialog's status line says why the request failed. */
    protected void onError(String error) {
        TextView status = dialog.getDialog().findViewById(R.id.status_text);
        status.setText(dialog.getString(R.string.integrator_error, error));
        status.setVisibility(View.VISIBLE);
    }
}
