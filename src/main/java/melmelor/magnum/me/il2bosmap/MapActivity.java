package melmelor.magnum.me.il2bosmap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.qozix.tileview.TileView;

import java.util.List;

import app.tutorial.EditPathStep;
import app.tutorial.FlightStep;
import app.tutorial.MapTutorialStep;
import app.tutorial.MeasureTutorialStep;
import app.tutorial.TutorialStep;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;
import melmelor.magnum.me.il2bosmap.utils.MapManager;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;

/**
 * The main screen: the open map with its overlays, in one of four modes (MAP, EDIT_PATH,
 * IN_FLIGHT, MEASURING), each a TutorialStep made when it is entered.
 */
public class MapActivity extends AppCompatActivity {
    private TileView tileView;
    private MapOverlayManager overlayManager;
    private TutorialStep currentStep;
    private MapInfo mapInfo;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        tileView = findViewById(R.id.tile_view);
        tileView.setOnTouchListener((v, event) -> currentStep != null && currentStep.onTouch(v, event));

        List<MapInfo> installed = MapManager.getInstance().getInstalledMaps();
        MapInfo last = MapManager.getInstance().getMapById(prefs.getString("last_map", ""));
        openMap(last != null ? last : installed.isEmpty() ? null : installed.get(0));
    }

    /** Shows the map with a fresh overlay in MAP mode; with none, says so and offers the map list. */
    void openMap(MapInfo map) {
        if (currentStep != null) currentStep.onExit();
        currentStep = null;
        tileView.removeAllViews();
        mapInfo = map;
        if (map == null) {
            overlayManager = null;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_map_title)
                    .setMessage(R.string.no_map_message)
                    .setPositiveButton(R.string.map_list, (dialog, which) ->
                            startActivity(new Intent(this, MapListActivity.class)))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        prefs.edit().putString("last_map", map.getId()).apply();
        setTitle(map.getName());
        tileView.setSize(map.getDimensions().getWidth(), map.getDimensions().getHeight());
        overlayManager = new MapOverlayManager(this, tileView, map);
        switchMode("MAP");
    }

    public void switchMode(String tag) {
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
            default:
                currentStep = new MapTutorialStep(this, overlayManager);
        }
        // The leaving step's animations end here, so they can't hide what the new step shows.
        findViewById(R.id.fab).clearAnimation();
        boolean top = currentStep.onEnter();
        findViewById(R.id.fab).setVisibility(top ? View.VISIBLE : View.INVISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!top);
        invalidateOptionsMenu();
        showTutorial(currentStep);
    }

    /** Each step's tutorial shows once, the first time the step is entered. */
    private void showTutorial(TutorialStep step) {
        if (prefs.getBoolean(step.getKey(), false)) return;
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
        if (overlayManager != null) overlayManager.reloadPreferences();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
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
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (currentStep != null && currentStep.onItemSelected(item.getItemId())) return true;
        switch (item.getItemId()) {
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
        if (currentStep != null && currentStep.handleBack()) return;
        super.onBackPressed();
    }
}
