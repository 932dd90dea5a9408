package melmelor.magnum.me.il2bosmap.utils;

import android.content.Context;

import melmelor.magnum.me.il2bosmap.IL2Application;
import melmelor.magnum.me.il2bosmap.bosservice.MapListResponse;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton map manager.
 * Handles retrieval and changes to the maps list (if locally stored and the
 * list of installed maps)
 */
public class MapManager {

    /**
     * Loaded lazily on first access, so null means not loaded yet rather than empty. The elements
     * are MapInfo, as listType dictates.
     */
    private List<MapInfo> installedMaps;
    private MapListResponse mapListResponse;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Captures the generic List<MapInfo> type so the installed maps file parses back into MapInfo
     * elements.
     */
    private Type listType = new TypeToken<List<MapInfo>>() {}.getType();
    private static MapManager instance;

    private MapManager() { }

    public static MapManager getInstance() {
        if (instance == null)
            instance = new MapManager();

        return instance;
    }

    /**
     * Loads the list of installed maps from file
     */
    private synchronized void loadInstalledMaps() {
        try {
            FileInputStream inputStream =
                    IL2Application.getInstance().openFileInput("installed_maps.json");
            InputStreamReader reader = new InputStreamReader(inputStream);
            installedMaps = gson.fromJson(reader, listType);
        } catch (FileNotFoundException e) {
            // No file yet means no maps are installed, so start from an empty list.
            installedMaps = new ArrayList<MapInfo>();
        }
    }

    /**
     * Loads the maplist from file
     */
    private synchronized void loadMapList() {
        try {
            FileInputStream inputStream =
                    IL2Application.getInstance().openFileInput("maplist.json");
            InputStreamReader reader = new InputStreamReader(inputStream);
            mapListResponse = gson.fromJson(reader, MapListResponse.class);
        } catch (FileNotFoundException e) {
            // Without a stored file, an empty response is built from a literal with an empty
            // values array, so callers get an empty list instead of null.
            mapListResponse = gson.fromJson("{ values: [] }", MapListResponse.class);
        }
    }

    /**
     * Removes the map with the given ID from this manager
     */
    private synchronized void removeMapById(String mapId) {
        // Stops at the first match. addMap removes before adding, so IDs added through this class
        // appear at most once.
        Iterator<MapInfo> i = installedMaps.iterator();
        while (i.hasNext()) {
            MapInfo next = i.next();
            if (next.getId().equals(mapId)) {
                i.remove();
                return;
            }
        }
    }

    /**
     * Saves the installed maps file to disk
     */
    private synchronized void saveInstalledMaps() {
        try {
            FileOutputStream outputStream =
                    IL2Application.getInstance().openFileOutput("installed_maps.json",
                            Context.MODE_PRIVATE);
            // The whole file is rewritten from the in-memory list on every save.
            outputStream.write(gson.toJson(installedMaps, listType).getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the given maplist to disk
     */
    private synchronized void saveMapList(MapListResponse mapListResponse) {
        try {
            FileOutputStream outputStream =
                    IL2Application.getInstance().openFileOutput("maplist.json", Context.MODE_PRIVATE);
            outputStream.write(gson.toJson(mapListResponse).getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves map info for the given ID
     */
    public synchronized MapInfo getMapById(String id) {
        if (id == null) throw new IllegalArgumentException("Map ID cannot be null");
        if (installedMaps == null)
            loadInstalledMaps();

        for (MapInfo mi: installedMaps) {
            if (mi.getId().equals(id)) {
                return mi;
            }
        }

        return null;
    }

    /**
     * Retrieves the list of installed maps
     */
    public synchronized List<MapInfo> getInstalledMaps() {
        if (installedMaps == null)
            loadInstalledMaps();

        // Returns the live list, not a copy; changes made through it are not saved until the next
        // addMap or removeMap.
        return installedMaps;
    }

    /**
     * Retrieves the map list. If it is not loaded yet, then loads it from
     * storage, or creates an empty list if it does not exist there.
     */
    public synchronized MapListResponse getMapList() {
        if (mapListResponse == null)
            loadMapList();

        return mapListResponse;
    }

    /**
     * Checks if the installed maps list has an entry for the given map ID
     */
    public synchronized boolean hasMap(String mapId) {
        // A null ID reports the map as absent instead of throwing like getMapById.
        if (mapId == null) return false;
        if (installedMaps == null)
            loadInstalledMaps();

        return getMapById(mapId) != null;
    }

    /**
     * Adds a new map to the internal maps list and saves it to disk
     */
    public synchronized void addMap(MapInfo map) {
        if (installedMaps == null)
            loadInstalledMaps();

        // An entry with the same ID is dropped first, so re-adding a map replaces it instead of
        // duplicating it.
        removeMapById(map.getId());
        installedMaps.add(map);
        saveInstalledMaps();
    }

    /**
     * Adds a new map to the internal maps list, reading the map info from the
     * map's info.json file.
     */
    public synchronized void addMapFromDisk(String mapId) {
        // External storage may be unavailable, in which case nothing is added.
        File storagePath = IL2Application.getInstance().getExternalFilesDir(null);
        if (storagePath == null) return;

        // Reads the same il2maps/<mapId> tree that MapDownloadTask extracts into.
        File file = new File(storagePath, "il2maps/" + mapId + "/info.json");
        if (!file.isFile()) return;

        try {
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(file));
            MapInfo map = gson.fromJson(reader, MapInfo.class);
            addMap(map);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a map from the internal maps list and saves it to disk
     */
    public synchronized void removeMap(String id) {
        if (installedMaps == null)
            loadInstalledMaps();

        // Saved even when no entry matched the ID.
        removeMapById(id);
        saveInstalledMaps();
    }

    /**
     * Sets the stored map list to be persisted to disk.
     */
    public synchronized void setMapList(MapListResponse mapListResponse) {
        // Memory is updated before the write, so the new list stays in use even if saving fails.
        this.mapListResponse = mapListResponse;
        saveMapList(mapListResponse);
    }

}
