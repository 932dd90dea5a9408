package data;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the integrator tasks of one dialog share: the JSON parser and the thread their requests
 * run on, one at a time.
 */
public class DataStore {
    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Gson getGson() {
        return gson;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
