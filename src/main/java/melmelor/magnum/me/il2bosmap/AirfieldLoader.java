/*
 * Reads one map's airfield list from a semicolon-separated file under the app's external files
 * folder, and loads per-airfield JPEG images from the same map folder. Loading starts in the
 * constructor on an AsyncTask. The file is parsed on a background thread, and on the main thread
 * the result replaces the airfields field before the listener receives it. Until then getAirfields
 * returns the empty list made by the constructor. Each loadImage call fetches one image on its own
 * task and hands it to a second listener.
 */
package melmelor.magnum.me.il2bosmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AirfieldLoader {
    private Context context;
    private String mapName;

    public List getAirfields() {
        return airfields;
    }

    private ArrayList airfields;

    /**
     * Holds one parsed row: a display name and two integer coordinates; toString gives only the
     * name.
     */
    public class Airfield {
        protected String name;
        protected int x;
        protected int y;

        public Airfield(String name, int x, int y) {
            this.name = name;
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public AirfieldLoader(Context context, String mapName, final OnAirfieldsLoadedListener listener) {
        this.context = context;
        this.mapName = mapName;

        airfields = new ArrayList();

        // The listener travels through execute and is stored in the task, so applyResult can reach
        // it on the main thread.
        new AsyncTask<OnAirfieldsLoadedListener, Void, ArrayList>() {
            private OnAirfieldsLoadedListener listener;

            @Override
            protected ArrayList doInBackground(OnAirfieldsLoadedListener... onAirfieldsLoadedListeners) {
                listener = onAirfieldsLoadedListeners[0];
                return loadAirfields(onAirfieldsLoadedListeners);
            }

            protected ArrayList loadAirfields(OnAirfieldsLoadedListener... onAirfieldsLoadedListeners) {
                // Load airfields names and coordinates for mapName requested map
                ArrayList localAirfields = new ArrayList();
                try {
                    // The path is <external files dir>/il2maps/<mapName>/airfields.csv. An
                    // IOException, such as a missing file, returns null, and the listener is then
                    // never called.
                    String folder = context.getExternalFilesDir(null) + "/il2maps/";
                    String filepath = folder + mapName + "/airfields.csv";
                    File checkFile = new File(filepath);
                    FileInputStream file = new FileInputStream(checkFile);
                    BufferedReader fileReader = new BufferedReader(new InputStreamReader(file));
                    String line;
                    while ((line = fileReader.readLine()) != null) {
                        // Blank lines are skipped, and lines starting with '#' are comments.
                        if (line.trim().isEmpty() || line.charAt(0) == '#') {
                            continue;
                        }
                        // Fields are taken by position: 0 is the name, 2 and 3 are integer
                        // coordinates, and 1 is not read. A row like "Alpha;x;120;340" gives name
                        // Alpha, x 120, y 340. A row with fewer than four fields or a non-integer
                        // coordinate throws, and only IOException is caught.
                        String[] parts = line.split(";");
                        localAirfields.add(new AirfieldLoader.Airfield(parts[0], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                    }
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return localAirfields;
            }

            @Override
            protected void onPostExecute(ArrayList localAirfields) {
                applyResult(localAirfields);
            }

            protected void applyResult(ArrayList localAirfields) {
                // A null result means reading failed; the old list is kept and no callback fires.
                if (localAirfields == null) {
                    return;
                }
                if (airfields != null) {
                    airfields = new ArrayList(localAirfields);
                }
                listener.onAirfieldsLoaded(airfields);

                System.out.println("Data loaded");
            }
        }.execute(listener);
    }

    public void loadImage(String name, final OnImageLoadedListener listener) {
        if (name == null) {
            throw new IllegalArgumentException("Image name cannot be null");
        }

        new AsyncTask<Object, Void, Drawable>() {
            private OnImageLoadedListener listener;

            @Override
            protected Drawable doInBackground(Object... objects) {
                // The listener arrives as the second execute argument and is kept on the task for
                // delivery on the main thread.
                listener = (OnImageLoadedListener)objects[1];
                String folder = context.getExternalFilesDir(null) + "/il2maps/";
                // Reads <external files dir>/il2maps/<mapName>/airfields/<name>.jpg.
                // createFromPath gives null when the file can't be decoded, and that null reaches
                // the listener.
                Drawable airfieldImage = Drawable.createFromPath(folder + mapName + "/airfields/" + objects[0] + ".jpg");
                return airfieldImage;
            }

            protected void deliverImage(Drawable image) {
                super.onPostExecute(image);
                listener.onImageLoaded(image);
            }

            @Override
            protected void onPostExecute(Drawable image) {
                deliverImage(image);
            }
        }.execute(name, listener);
    }

    public interface OnAirfieldsLoadedListener {
        void onAirfieldsLoaded(List airfieldList);
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Drawable image);
    }
}
