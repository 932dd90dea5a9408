/*
 * Shows engine data and an image for an aircraft picked from a spinner. onCreate reads the
 * aircraft index from assets. onCreateView binds the views and spinners. Picking an aircraft runs
 * loadAircraft, which parses that aircraft's JSON and image, refills the shared engines list
 * behind engineAdapter, and shows the first engine. Picking an engine in the second spinner runs
 * showEngine, which rebuilds both tables. Because onCreate fills the fields that onCreateView
 * uses, the lifecycle order matters.
 */
package melmelor.magnum.me.il2bosmap;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import melmelor.magnum.me.il2bosmap.entities.AircraftInfo;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AircraftInfoFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Wraps the engines list itself, so changing that list and calling notifyDataSetChanged
     * updates the spinner.
     */
    private ArrayAdapter engineAdapter;
    private ArrayList engines;

    private TableLayout modesTable;
    private TableLayout speedsTable;
    private ImageView aircraftImage;
    private Spinner engineSpinner;

    private TextView tempWaterText;
    private TextView tempOilOutText;
    private TextView tempOilInText;
    private TextView tempEngineText;
    private TextView superchargerText;
    private TextView takeoffSpeedText;
    private TextView landingApproachText;
    private TextView landingTouchdownText;
    private TextView diveLimitText;

    /**
     * Holds AircraftFile entries parsed from aircraft.json in onCreate and used as the aircraft
     * spinner's data.
     */
    private List aircraftFiles;

    private Gson gson;

    private BitmapFactory.Options bitmapOptions;

    /**
     * One entry of the aircraft index. name is the spinner label, through toString, and file is
     * the base name of the data and image assets.
     */
    private class AircraftFile {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("file")
        private String file;

        public String getFile() { return file; }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Each inflated mode row adds four groups to the table, so cell x of row y is child y*4+x. For
     * example, row 2, column 3 is child 11. In the first group the text is child 0; in the others
     * it is child 1.
     */
    private TextView getModeView(int y, int x) {
        ViewGroup g = (ViewGroup) modesTable.getChildAt(y * 4 + x);
        return (TextView)g.getChildAt(x==0 ? 0 : 1);
    }

    private void loadAircraft(AircraftFile aircraftFile) {
        AircraftInfo info;

        try {
            // The JSON path is built from the entry's file value: "aircraft/data/" + file +
            // ".json".
            InputStreamReader reader = new InputStreamReader(getActivity().getAssets().open("aircraft/data/" +
                    aircraftFile.getFile() + ".json"));

            info = gson.fromJson(reader, AircraftInfo.class);

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
            // If the data cannot be read, the screen keeps showing the previous aircraft.
            return;
        }

        // A missing image is only logged, and the engine data below is still shown.
        String imagePath = "aircraft/images/" + aircraftFile.getFile() + ".png";

        try {
            InputStream is = getActivity().getAssets().open(imagePath);
            // bitmapOptions marks the images as high density (240 dpi), which sets how they are
            // scaled for the screen.
            Drawable image = Drawable.createFromResourceStream(getResources(), null, is, null, bitmapOptions);
            aircraftImage.setImageDrawable(image);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is refilled in place rather than replaced, because engineAdapter holds this
        // same list object.
        engines.clear();
        engines.addAll(info.engines);
        engineAdapter.notifyDataSetChanged();

        // The first engine is shown directly, without waiting for a selection event from the
        // engine spinner.
        showEngine((AircraftInfo.Engine)engines.get(0));
    }

    private void showEngine(AircraftInfo.Engine engine) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Both tables are cleared before refilling, so switching engines never leaves rows from
        // the previous one.
        modesTable.removeAllViews();
        int y = 0;
        for (AircraftInfo.EngineMode mode : engine.modes) {
            inflater.inflate(R.layout.engine_mode_layout, modesTable, true);
            TextView mName = getModeView(y, 0);
            TextView mRpm = getModeView(y, 1);
            TextView mMp = getModeView(y, 2);
            TextView mTime = getModeView(y, 3);

            mName.setText(mode.name);
            mRpm.setText(mode.rpm);
            mMp.setText(mode.mp);
            mTime.setText(mode.time);
            y++;
        }

        tempWaterText.setText(engine.tempWater);
        tempOilOutText.setText(engine.tempOilOutbound);
        tempOilInText.setText(engine.tempOilInbound);
        tempEngineText.setText(engine.tempEngine);
        superchargerText.setText(engine.supercharger);
        takeoffSpeedText.setText(engine.speedTakeoff);
        landingApproachText.setText(engine.speedLandingApproach);
        landingTouchdownText.setText(engine.speedLandingTouchdown);
        diveLimitText.setText(engine.speedDiveLimit);

        speedsTable.removeAllViews();
        y = 0;
        for (AircraftInfo.MaxSpeed ms : engine.speedMax) {
            inflater.inflate(R.layout.two_item_layout, speedsTable, true);

            ViewGroup g = (ViewGroup) speedsTable.getChildAt(y);

            TextView mLabel = (TextView) g.getChildAt(0);
            TextView mValue = (TextView) g.getChildAt(1);

            // The at_altitude string is formatted with the mode value as its argument, giving the
            // label for each maximum-speed row.
            mLabel.setText(getResources().getString(R.string.at_altitude, ms.mode));
            mValue.setText(ms.speed);

            y++;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_aircraft_info, container, false);

        // aircraftFiles was loaded in onCreate, and its entries are labelled through
        // AircraftFile.toString.
        ArrayAdapter acadapter = new ArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, aircraftFiles);
        acadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner aircraftSpinner = (Spinner)v.findViewById(R.id.aircraftSpinner);

        aircraftSpinner.setAdapter(acadapter);
        aircraftSpinner.setOnItemSelectedListener(this);

        modesTable = (TableLayout) v.findViewById(R.id.enginePerformanceTable);
        speedsTable = (TableLayout) v.findViewById(R.id.speedTable);
        aircraftImage = (ImageView) v.findViewById(R.id.aircraftImage);
        engineSpinner = (Spinner) v.findViewById(R.id.engineSpinner);

        tempWaterText = (TextView) v.findViewById(R.id.tempWater);
        tempOilOutText = (TextView) v.findViewById(R.id.tempOilOut);
        tempOilInText = (TextView) v.findViewById(R.id.tempOilIn);
        tempEngineText = (TextView) v.findViewById(R.id.tempEngine);
        superchargerText = (TextView) v.findViewById(R.id.supercharger);
        takeoffSpeedText = (TextView) v.findViewById(R.id.speedTakeoff);
        landingApproachText = (TextView) v.findViewById(R.id.speedLandingApproach);
        landingTouchdownText = (TextView) v.findViewById(R.id.speedLandingTouchdown);
        diveLimitText = (TextView) v.findViewById(R.id.speedDiveLimit);

        // The engine listener is attached in a posted Runnable. It therefore runs after this
        // method returns, and after setAdapter below.
        engineSpinner.post(new Runnable() {
            @Override
            public void run() {
                engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                        showEngine((AircraftInfo.Engine)adapterView.getSelectedItem());
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapterView) {

                    }
                });
            }
        });

        engineSpinner.setAdapter(engineAdapter);

        return v;
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
        // Selecting an aircraft, including the spinner's first automatic selection, loads its data
        // and resets the engine list.
        loadAircraft((AircraftFile)adapterView.getSelectedItem());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();

        bitmapOptions = new BitmapFactory.Options();
        // DENSITY_HIGH tells the decoder that the asset images are high density.
        bitmapOptions.inDensity = DisplayMetrics.DENSITY_HIGH;

        engines = new ArrayList();

        engineAdapter = new ArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, engines);
        engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        InputStreamReader reader;

        try {
            reader = new InputStreamReader(getActivity().getAssets().open("aircraft/data/aircraft.json"));

            // A TypeToken is needed so Gson keeps the List<AircraftFile> element type, which a
            // plain class literal would lose.
            Type type = new TypeToken<List<AircraftFile>>(){}.getType();

            aircraftFiles = gson.fromJson(reader, type);

            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }
}
