/*
 * Runs the map screen: it opens an installed map in a TileView with a fresh MapOverlayManager and
 * hands touches, menu items and Back to the current mode, a TutorialStep. Routes from a launch
 * intent, a route file, an imported mission or a finished download all go through showRoute, which
 * opens or downloads the route's map first. currentRoute reads the overlays back for saving to a
 * file and for sharing with a squad. openMap builds overlayManager and enters MAP mode, so mode
 * and route work needs a map opened first; with no map, overlayManager and mapInfo are null. A
 * receiver registered in onCreate and unregistered in onDestroy reopens maps as they are
 * installed, updated or deleted.
 */
package melmelor.magnum.me.il2bosmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qozix.tileview.TileView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import app.external.ExternalServiceDialog;
import app.network.ApiProvider;
import app.tutorial.EditPathStep;
import app.tutorial.FlightStep;
import app.tutorial.MapTutorialStep;
import app.tutorial.MeasureTutorialStep;
import app.tutorial.TutorialStep;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.entities.Route;
import melmelor.magnum.me.il2bosmap.entities.Squad;
import melmelor.magnum.me.il2bosmap.externalintegration.MissionResponse;
import melmelor.magnum.me.il2bosmap.utils.MapManager;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.PointMarker;

/**
 * The main screen: the open map with its overlays, in one of four modes (MAP, EDIT_PATH,
 * IN_FLIGHT, MEASURING), each a TutorialStep made when it is entered.
 */
public class MapActivity extends AppCompatActivity implements MapDownloadDialog.MapDownloadListener,
        SquadSelectDialog.SquadSelectListener, ExternalServiceDialog.MissionCallback,
        FileChooserDialog.FileSelectionListener {
    /**
     * Cleared and resized on each openMap; it must be set before the first openMap, which calls
     * removeAllViews on it.
     */
    private TileView tileView;
    /**
     * Replaced on every openMap and null while no map is open; each step keeps the manager that
     * was current when it was made.
     */
    private MapOverlayManager overlayManager;
    /**
     * Null while no map is open, so the touch, menu and Back handlers check it before calling the
     * step.
     */
    private TutorialStep currentStep;
    /**
     * Null while no map is open; the receiver, showRoute and the save menu item test it.
     */
    private MapInfo mapInfo;
    /**
     * Holds the shown flags of the tutorials, one boolean per step key.
     */
    private SharedPreferences prefs;
    /** A route waiting for its map to download. */
    private Route pendingRoute;
    /**
     * Replaced for each opened map; placeAtAirfield loads airfield pictures through it.
     */
    private AirfieldLoader airfieldLoader;

    /** Hears MapListActivity's MAP_INSTALLED, MAP_UPDATED and MAP_DELETED while this screen runs. */
    private final BroadcastReceiver mapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("map_id");
            // True only when the broadcast is about the map shown now.
            boolean open = mapInfo != null && mapInfo.getId().equals(id);
            // && binds tighter than ||, so this reads (installed while no map is open) or (updated
            // and open). An install while another map is shown changes nothing.
            if (intent.getAction().endsWith("MAP_INSTALLED") && mapInfo == null
                    || intent.getAction().endsWith("MAP_UPDATED") && open) {
                // Reopening an updated map builds a new overlay, so the markers and path drawn on
                // it are gone.
                openMap(MapManager.getInstance().getMapById(id));
            } else if (intent.getAction().endsWith("MAP_DELETED") && open) {
                // Deleting the open map falls back to the first installed one, or to the no-map
                // dialog when none is left.
                List<MapInfo> installed = MapManager.getInstance().getInstalledMaps();
                openMap(installed.isEmpty() ? null : installed.get(0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // After recreation the fragment manager restores the existing fragment, so it is placed
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.aircraft_panel, new AircraftInfoFragment()).commit();
        }
        ListView airfields = findViewById(R.id.airfield_list);
        airfields.setOnItemClickListener((list, view, position, id) -> placeAtAirfield(
                (AirfieldLoader.Airfield) list.getItemAtPosition(position)));
        tileView = findViewById(R.id.tile_view);
        // The step's result decides whether the touch is consumed; with no step, false leaves the
        // event to the TileView.
        tileView.setOnTouchListener((v, event) -> currentStep != null && currentStep.onTouch(v, event));

        List<MapInfo> installed = MapManager.getInstance().getInstalledMaps();
        // This runs after tileView is set, since openMap uses it.
        openMap(installed.isEmpty() ? null : installed.get(0));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"MAP_INSTALLED", "MAP_UPDATED", "MAP_DELETED"}) {
            // Actions carry the package prefix; the receiver matches them with endsWith.
            filter.addAction("melmelor.magnum.me.il2bosmap." + action);
        }
        // From TIRAMISU the export flag can be passed, and RECEIVER_NOT_EXPORTED takes only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mapReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mapReceiver, filter);
        }
        // This runs after openMap, so a route in the launch intent is drawn over, or replaces, the
        // default map.
        handleIntent(getIntent());
    }

    /** A route notification's extras: the map, and the points, destroy and defend lists as JSON. */
    private void handleIntent(Intent intent) {
        // An intent without a "map" extra, such as a plain launch, shows no route.
        if (intent.getStringExtra("map") == null) return;
        Gson gson = new Gson();
        // One list type serves all three lists; Gson gives null for a missing extra, and showRoute
        // and addMarkers skip null lists.
        Type points = new TypeToken<List<Point>>() {}.getType();
        showRoute(new Route(intent.getStringExtra("map"), gson.fromJson(intent.getStringExtra("points"), points),
                gson.fromJson(intent.getStringExtra("destroy"), points), gson.fromJson(intent.getStringExtra("defend"), points)));
    }

    /**
     * Shows a route on its map, opening that map first and downloading it first if it is not
     * installed. Its points are the route (the first the start), destroy points target markers
     * and defend points IP markers.
     */
    public void showRoute(Route route) {
        // Only one route can wait: a second one replaces the first. onMapDownloaded shows it,
        // onDownloadCancelled drops it.
        if (!MapManager.getInstance().hasMap(route.getMap())) {
            pendingRoute = route;
            MapDownloadDialog.newInstance(route.getMap()).show(getFragmentManager(), "download");
            return;
        }
        // The map is reopened only when it differs, so a route on the open map reuses the current
        // overlay.
        if (mapInfo == null || !mapInfo.getId().equals(route.getMap())) {
            openMap(MapManager.getInstance().getMapById(route.getMap()));
        }
        overlayManager.removeMarkers(true);
        List<double[]> points = new ArrayList<>();
        // A null point list counts as empty, leaving an empty path.
        for (Point p : route.getPoints() == null ? new ArrayList<Point>() : route.getPoints()) {
            // Only the first point gets a type 0 start marker; points (10,20), (30,40), (50,60)
            // give one marker at (10,20) and a three-point path.
            if (points.isEmpty()) overlayManager.addMarkerAt(0, p.getX(), p.getY(), false);
            points.add(new double[]{p.getX(), p.getY()});
        }
        // The whole path 0 is replaced, not appended to.
        overlayManager.getFlightPath(0).replacePoints(points);
        // Type 2 marks destroy targets and type 1 defend points; currentRoute reads them back by
        // the same numbers.
        addMarkers(2, route.getTargetsDestroy());
        addMarkers(1, route.getTargetsDefend());
    }

    private void addMarkers(int type, List<Point> points) {
        if (points == null) return;
        for (Point p : points) overlayManager.addMarkerAt(type, p.getX(), p.getY(), false);
    }

    /** The current route as shared and saved: the planned points (start first), targets and IPs. */
    public Route currentRoute() {
        List<Point> points = new ArrayList<>(), destroy = new ArrayList<>(), defend = new ArrayList<>();
        // Coordinates are cast to int, dropping fractions, so 12.9 is saved as 12.
        for (double[] p : overlayManager.getFlightPath(0).getPoints()) points.add(new Point((int) p[0], (int) p[1]));
        // Type 0 markers are not collected; the start is the first path point.
        for (PointMarker marker : overlayManager.getMarkers()) {
            if (marker.getType() == 2) destroy.add(marker.getPoint());
            if (marker.getType() == 1) defend.add(marker.getPoint());
        }
        // Needs an open map, since mapInfo is dereferenced.
        return new Route(mapInfo.getId(), points, destroy, defend);
    }

    /** Saves the current route to the file (mode 1), or shows the route the file holds (mode 0). */
    @Override
    public void onFileSelected(int mode, String path) {
        Gson gson = new Gson();
        try {
            // Mode 1 saves; every other mode loads.
            if (mode == 1) {
                // FileWriter overwrites an existing file, and try-with-resources closes it even
                // when writing throws.
                try (Writer writer = new FileWriter(path)) {
                    gson.toJson(currentRoute(), writer);
                }
            } else {
                try (Reader reader = new FileReader(path)) {
                    showRoute(gson.fromJson(reader, Route.class));
                }
            }
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, getString(R.string.route_file_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSelectionCancelled(int mode) {
    }

    /** A mission imported from the integrator: its route, already in map coordinates. */
    @Override
    public void onMissionSelected(MissionResponse mission) {
        showRoute(mission.getRoute());
    }

    /** Shares the current route with the squad chosen in SquadSelectDialog. */
    @Override
    public void onSquadSelected(Squad squad) {
        // currentRoute needs an open map; Retrofit runs the callbacks later on the main thread.
        ApiProvider.getApi().shareSquad(squad.getId(), currentRoute()).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                ServerResponse result = response.body();
                // An empty body, as on an HTTP error, is handled as a failure.
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Success names the squad; a refusal shows the server's response text.
                Toast.makeText(MapActivity.this, result.isSuccess() ? getString(R.string.route_shared, squad.getName())
                        : "Error: " + result.getResponse(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                Toast.makeText(MapActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMapDownloaded(String mapName) {
        Route route = pendingRoute;
        // Cleared first, because showRoute sets it again if the map is still missing.
        pendingRoute = null;
        if (route != null) {
            showRoute(route);
        } else {
            // A download with no waiting route just opens the new map.
            openMap(MapManager.getInstance().getMapById(mapName));
        }
    }

    @Override
    public void onDownloadCancelled(String mapName) {
        pendingRoute = null;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mapReceiver);
        super.onDestroy();
    }

    /** Shows the map with a fresh overlay in MAP mode; with none, says so and offers the map list. */
    void openMap(MapInfo map) {
        // The leaving step is exited before its overlay views are removed.
        if (currentStep != null) currentStep.onExit();
        currentStep = null;
        tileView.removeAllViews();
        mapInfo = map;
        if (map == null) {
            overlayManager = null;
            // The menu is prepared again so the save item hides now that mapInfo is null.
            invalidateOptionsMenu();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_map_title)
                    .setMessage(R.string.no_map_message)
                    .setPositiveButton(R.string.map_list, (dialog, which) ->
                            startActivity(new Intent(this, MapListActivity.class)))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        setTitle(map.getName());
        // The tile view is sized to the map before the overlay manager is built on it.
        tileView.setSize(map.getDimensions().getWidth(), map.getDimensions().getHeight());
        overlayManager = new MapOverlayManager(this, tileView, map);
        // Every opened map starts in MAP mode, which shows that tutorial the first time.
        switchMode("MAP");
        ListView airfields = findViewById(R.id.airfield_list);
        // The old map's airfields are cleared until the loader delivers the new list.
        airfields.setAdapter(null);
        airfieldLoader = new AirfieldLoader(this, map.getId(), list -> airfields.setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list)));
    }

    /** The chosen airfield becomes the start, and its picture shows. */
    private void placeAtAirfield(AirfieldLoader.Airfield airfield) {
        // Type 0 is the start marker, the same type showRoute gives a route's first point.
        overlayManager.addMarkerAt(0, airfield.x, airfield.y, false);
        airfieldLoader.loadImage(airfield.name, image -> ((ImageView) findViewById(R.id.airfield_image)).setImageDrawable(image));
    }

    public void switchMode(String tag) {
        // After openMap, currentStep is null here, so no step is exited twice.
        if (currentStep != null) currentStep.onExit();
        switch (tag) {
            case "EDIT_PATH":
                currentStep = new EditPathStep(this, overlayManager);
                break;
            case "IN_FLIGHT":
                // The step fills the flight toolbar with its menu each time it is made.
                ((Toolbar) findViewById(R.id.toolbar)).getMenu().clear();
                currentStep = new FlightStep(this, overlayManager);
                break;
            case "MEASURING":
                currentStep = new MeasureTutorialStep(this, overlayManager);
                break;
            // Any other tag, including "MAP", gives the MAP step.
            default:
                currentStep = new MapTutorialStep(this, overlayManager);
        }
        // The leaving step's animations end here, so they can't hide what the new step shows.
        findViewById(R.id.fab).clearAnimation();
        // The aircraft panel, which Back in flight hides, comes back collapsed with each mode.
        ((SlidingUpPanelLayout) findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        boolean top = currentStep.onEnter();
        // INVISIBLE keeps the button's layout space.
        findViewById(R.id.fab).setVisibility(top ? View.VISIBLE : View.INVISIBLE);
        // Only non-top modes get the Up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!top);
        // Item visibility depends on the step's class, checked in onPrepareOptionsMenu.
        invalidateOptionsMenu();
        showTutorial(currentStep);
    }

    /** Each step's tutorial shows once, the first time the step is entered. */
    private void showTutorial(TutorialStep step) {
        if (prefs.getBoolean(step.getKey(), false)) return;
        // The flag is saved before the dialog shows, so a dismissed or interrupted tutorial is not
        // shown again.
        prefs.edit().putBoolean(step.getKey(), true).apply();
        new AlertDialog.Builder(this)
                .setIcon(step.getIconRes())
                .setTitle(step.getTitleRes())
                .setMessage(step.getDescriptionRes())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public TutorialStep getCurrentMode() {
        return currentStep;
    }

    public TileView getTileView() {
        return tileView;
    }

    public MapOverlayManager getOverlayManager() {
        return overlayManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are reloaded on each resume, so changes made while this screen was paused
        // apply on return.
        if (overlayManager != null) overlayManager.reloadPreferences();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The step is asked first; the activity handles the item only if the step returns false or
        // no step exists.
        return currentStep != null && currentStep.onItemSelected(item.getItemId()) || super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean editing = currentStep instanceof EditPathStep;
        boolean flying = currentStep instanceof FlightStep;
        menu.findItem(R.id.menu_fly).setVisible(editing);
        menu.findItem(R.id.menu_trim_wp).setVisible(editing);
        menu.findItem(R.id.menu_measure).setVisible(flying);
        menu.findItem(R.id.upload_squad).setVisible(flying);
        menu.findItem(R.id.menu_cancel_flight).setVisible(flying);
        // Saving needs a map, as currentRoute and the default file name read mapInfo.
        menu.findItem(R.id.menu_save_route).setVisible(mapInfo != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The step gets the item first, so it can take over any menu action.
        if (currentStep != null && currentStep.onItemSelected(item.getItemId())) return true;
        switch (item.getItemId()) {
            case R.id.menu_import_mission:
                ExternalServiceDialog dialog = ExternalServiceDialog.newInstance();
                dialog.setMissionCallback(this);
                dialog.show(getFragmentManager(), "external");
                return true;
            case R.id.menu_airfields:
                ((SlidingUpPanelLayout) findViewById(R.id.menu_panel)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                return true;
            case R.id.menu_save_route:
            case R.id.menu_open_route:
                boolean save = item.getItemId() == R.id.menu_save_route;
                // Mode 1 saves with the default name "<map id>.json"; mode 0 opens with no name
                // preset, both in the routes folder of the app's external files.
                FileChooserDialog files = FileChooserDialog.newInstance(save ? 1 : 0,
                        getExternalFilesDir(null) + "/routes", save ? mapInfo.getId() + ".json" : null);
                files.setListener(this);
                files.show(getFragmentManager(), "files");
                return true;
            case R.id.menu_map_list:
                startActivity(new Intent(this, MapListActivity.class));
                return true;
            case R.id.menu_squads:
                startActivity(new Intent(this, SquadsActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A step can consume Back, as in flight where it hides the aircraft panel.
        if (currentStep != null && currentStep.handleBack()) return;
        super.onBackPressed();
    }
}
