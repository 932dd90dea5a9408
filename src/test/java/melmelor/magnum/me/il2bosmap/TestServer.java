package melmelor.magnum.me.il2bosmap;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.network.ApiProvider;
import appserver.AppServer;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

/**
 * One server stand-in for the test run, with the app's address settings pointing at it, and the
 * API client made anew for each test's application.
 */
public final class TestServer {
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer start() throws IOException, ReflectiveOperationException {
        if (server == null) {
            server = new AppServer(new File("stubs/maps"));
        }
        // Each Robolectric sandbox has its own server; the settings follow the one in use.
        System.setProperty("api.url", server.url());
        System.setProperty("maps.url", server.url());
        newApi();
        return server;
    }

    /** Points the API at a server that gives every request the same answer. */
    public static void answerAll(int status, byte[] body) throws IOException, ReflectiveOperationException {
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        System.setProperty("api.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        newApi();
    }

    private static void newApi() throws ReflectiveOperationException {
        for (String name : new String[]{"preferences", "apiInstance"}) {
            Field field = ApiProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ApiProvider.init(RuntimeEnvironment.getApplication());
    }

    /** Installs the stand-in's map as a download would: its folder, then MapManager's list. */
    public static void installMap() throws Exception {
        clearMaps();
        java.nio.file.Path from = new File("stubs/maps/stalingrad").toPath();
        java.nio.file.Path to = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "il2maps/stalingrad").toPath();
        for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) Files.walk(from)::iterator) {
            java.nio.file.Path target = to.resolve(from.relativize(f).toString());
            if (Files.isDirectory(f)) {
                Files.createDirectories(target);
            } else {
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MapManager.getInstance().addMapFromDisk("stalingrad");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The latest alert dialog still showing. */
    public static androidx.appcompat.app.AlertDialog alert() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof androidx.appcompat.app.AlertDialog && shown.get(i).isShowing()) {
                return (androidx.appcompat.app.AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no alert dialog showing");
    }

    /** Waits for an alert dialog that holds the given view, and returns it. */
    public static androidx.appcompat.app.AlertDialog alertWith(int viewId) throws InterruptedException {
        waitFor(() -> {
            try {
                return alert().findViewById(viewId) != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        return alert();
    }

    /** Types into the first text field of the latest alert dialog. */
    public static void type(String text) {
        alert();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        field(alert().getWindow().getDecorView()).setText(text);
    }

    private static android.widget.EditText field(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = field(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Forgets the installed maps of earlier tests. */
    public static void clearMaps() throws ReflectiveOperationException {
        Field instance = MapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs a new user up and logs in as that user, as the login dialog stores the token. */
    public static AppServer.User login(String name) throws IOException {
        ApiProvider.getApi().signUp(new melmelor.magnum.me.il2bosmap.entities.UserCredentials(name, "pw")).execute();
        String token = ApiProvider.getApi().login(new melmelor.magnum.me.il2bosmap.entities.UserCredentials(name, "pw"))
                .execute().body().getResponse();
        useToken(token);
        return server.user(name);
    }

    public static void useToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", token).commit();
    }
}
