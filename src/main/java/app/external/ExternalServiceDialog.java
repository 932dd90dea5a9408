/*
 * Shows a dialog for pulling a mission from an external integration server: the user enters an
 * address, picks one of the services the server lists, then picks a campaign whose next mission is
 * loaded. Each network step runs as a CancellableTask built with this fragment, the host and the
 * fixed port. setTask cancels the previous task, so only the latest step is kept, and pausing or
 * dismissing cancels it too. onServicesLoaded, onCampaignsLoaded and onMissionLoaded take the
 * replies. They fill the radio group and campaign list, or, for a mission, convert its route into
 * map coordinates, pass it to the MissionCallback and close the dialog. The last address and
 * service key are kept in the default shared preferences.
 */
package app.external;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.entities.Route;
import melmelor.magnum.me.il2bosmap.externalintegration.Campaign;
import melmelor.magnum.me.il2bosmap.externalintegration.CampaignListResponse;
import melmelor.magnum.me.il2bosmap.externalintegration.MissionResponse;
import melmelor.magnum.me.il2bosmap.externalintegration.Service;
import melmelor.magnum.me.il2bosmap.externalintegration.ServiceListResponse;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.DataStore;
import expression.ExpressionEvaluator;
import tasks.CampaignLoadTask;
import tasks.CancellableTask;
import tasks.ServerConnectTask;
import tasks.ServiceConnectTask;

/**
 * Acts as its own click listener for the Connect button; the view fields, prefs and adapter below
 * stay null until onShow has run.
 */
public class ExternalServiceDialog extends DialogFragment implements View.OnClickListener {
    private EditText ipEditText;
    private TextView statusText;
    private RadioGroup serviceGroup;

    private String ip;
    private int port;

    private SharedPreferences prefs;

    private List<Service> services;
    private List<Campaign> campaigns;

    private Service selectedService;
    private MissionCallback missionCallback;

    private CancellableTask currentTask;

    private CampaignAdapter campaignAdapter;

    private DataStore dataStore;

    /**
     * Cancels whatever task is held before storing the new one, so starting a new step stops the
     * earlier one; passing null only cancels.
     */
    private void setTask(CancellableTask task) {
        if (currentTask != null) {
            currentTask.cancel();
        }
        currentTask = task;
    }

    public static ExternalServiceDialog newInstance() {
        return new ExternalServiceDialog();
    }

    /**
     * Runs when a radio button is checked or the group is cleared; a null service only clears the
     * selection, without touching prefs or starting a task. Otherwise the key is saved so
     * onServicesLoaded can check the same service next time, and a ServiceConnectTask is started
     * with the ip and port set by the last Connect.
     */
    private void selectService(Service service) {
        selectedService = service;
        if (service == null) {
            return;
        }

        prefs.edit().putString("external_service", service.key).apply();

        setTask(new ServiceConnectTask(this, selectedService, ip, port));
    }

    /**
     * Rewrites the route's coordinates in place with the X and Y expressions of the map the route
     * names. If the map or its functions are missing, it shows a toast, returns false and changes
     * nothing. The same Point objects travel on with the mission, so the caller sees the converted
     * values.
     */
    private boolean translateRoute(Route route) {
        MapInfo mapInfo = MapManager.getInstance().getMapById(route.getMap());
        if (mapInfo == null) {
            Toast.makeText(getActivity(), R.string.map_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mapInfo.getTranslateFunctions() == null) {
            String toastText = getResources().getString(R.string.no_translation_functions, mapInfo.getName());
            Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
            return false;
        }

        ExpressionEvaluator xFunc = new ExpressionEvaluator(mapInfo.getTranslateFunctions().getXFunc());
        ExpressionEvaluator yFunc = new ExpressionEvaluator(mapInfo.getTranslateFunctions().getYFunc());

        // The route's points, targets and IPs all go through the map's functions; a missing list is skipped.
        List<Point> all = new ArrayList<>();
        for (List<Point> points : Arrays.asList(route.getPoints(), route.getTargetsDestroy(), route.getTargetsDefend())) {
            if (points != null) all.addAll(points);
        }
        for (Point point : all) {
            // Each evaluator is reused: setVariable returns it, so the chain overwrites the
            // variable for this point before evaluating. intValue drops any fraction, so 1234.7
            // becomes 1234 and -0.5 becomes 0.
            int x = xFunc.setVariable("x", new BigDecimal(point.getX())).evaluate().intValue();
            int y = yFunc.setVariable("y", new BigDecimal(point.getY())).evaluate().intValue();
            // Both results are computed before writing back, so each function reads the point's
            // original value.
            point.setX(x);
            point.setY(y);
        }

        return true;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Also called directly from onShow to reconnect to the saved address; v is not read.
     */
    @Override
    public void onClick(View v) { // Connect button
        // Hide the soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, hence the check.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(ipEditText.getWindowToken(), 0);
        }

        String rawIp = ipEditText.getText().toString().trim();
        String[] split = rawIp.split(":");
        ip = split[0];
        port = 8080; // Always use port 8080

        // The raw text, port suffix included, is what gets saved and later put back into the
        // field.
        prefs.edit().putString("external_ip", rawIp).apply();

        // Replaces any running task, so a second Connect tap drops the first attempt.
        setTask(new ServerConnectTask(this, ip, port));
    }

    /**
     * Builds only the dialog shell and fresh lists; views are looked up in onShow because an
     * AlertDialog's content and buttons exist only once it is shown. The buttons get null
     * listeners here and real ones in onShow.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new DataStore for each created dialog, exposed through getDataStore.
        dataStore = new DataStore();
        services = new ArrayList<>();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_use_external_integration)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_use_external, null))
                .setPositiveButton(R.string.button_use_selected, null)
                .setNegativeButton(R.string.button_cancel, null)
                .create();

        // Everything that touches the inflated views, prefs and adapter is set up here, so
        // selectService, onServicesLoaded and onCampaignsLoaded depend on the dialog having been
        // shown first.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // This local shadows the ip field, which only onClick sets; a non-null value here
                // also triggers the automatic connect at the end.
                String ip = prefs.getString("external_ip", null);

                statusText = (TextView)alertDialog.findViewById(R.id.status_text);
                ipEditText = (EditText)alertDialog.findViewById(R.id.ip_edit_text);

                // Populate the EditText with the last address used, if available
                if (ip != null) {
                    ipEditText.setText(ip);
                }

                serviceGroup = (RadioGroup)alertDialog.findViewById(R.id.service_group);
                serviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                        // -1 means the group's check was cleared.
                        if (id == -1) {
                            selectService(null);
                        } else {
                            // The child index matches the services list because onServicesLoaded
                            // adds one button per service in list order.
                            int index = radioGroup.indexOfChild(radioGroup.findViewById(id));
                            selectService(services.get(index));
                        }
                    }
                });

                final Button connectButton = (Button)alertDialog.findViewById(R.id.connect_btn);
                connectButton.setOnClickListener(ExternalServiceDialog.this);

                RecyclerView campaignList = alertDialog.findViewById(R.id.campaign_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                campaignList.addItemDecoration(new DividerItemDecoration(campaignList.getContext(), layoutManager.getOrientation()));
                campaignList.setLayoutManager(layoutManager);

                // The adapter wraps this same list object, so onCampaignsLoaded refills it in
                // place and only has to notify.
                campaigns = new ArrayList<>();
                campaignAdapter = new CampaignAdapter(campaigns);
                campaignList.setAdapter(campaignAdapter);

                // Opens the help page through an ACTION_VIEW intent.
                ImageButton infoBtn = alertDialog.findViewById(R.id.btn_info);
                infoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri link = Uri.parse("https://docs.example/integrator/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                        startActivity(intent);
                    }
                });

                // Replacing the button click listeners after show keeps AlertDialog from
                // dismissing on every tap, so Use can show a toast or start loading while the
                // dialog stays open.
                Button useButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                useButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // -1 from the adapter means no row is selected.
                        int selectedPosition = campaignAdapter.getSelectedPosition();
                        if (selectedPosition < 0) {
                            Toast.makeText(getActivity(), R.string.select_campaign, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Campaign selectedCampaign = campaigns.get(selectedPosition);
                        startCampaign(selectedCampaign);
                    }
                });

                // dismiss goes through onDismiss, which cancels the running task.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                // Runs on each show when an address was saved, as if Connect had been tapped.
                if (ip != null) {
                    // Connect automatically the entered server
                    ExternalServiceDialog.this.onClick(connectButton);
                }
            }
        });

        // ADJUST_RESIZE shrinks the window when the keyboard opens instead of letting the keyboard
        // cover it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed along with the view
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Dismissing by any path, including after a loaded mission, cancels the task still held.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Leaving the screen cancels the running task, and nothing in this class restarts it on
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Uses the address and service from the last Connect and service selection; called from Use
     * and from a second tap on the selected campaign row.
     */
    public void startCampaign(Campaign campaign) {
        setTask(new CampaignLoadTask(this, ip, port, selectedService, campaign));
    }

    /**
     * A null route and a route with no points each end with a toast and leave the dialog open.
     * Only a route that translated reaches the callback, after which the dialog closes even when
     * no callback is set.
     */
    public void onMissionLoaded(MissionResponse mission) {
        if (mission.getRoute() == null) {
            Toast.makeText(getActivity(), R.string.no_next_mission, Toast.LENGTH_SHORT).show();
            return;
        } else if (mission.getRoute().getPoints().isEmpty()) {
            Toast.makeText(getActivity(), R.string.mission_first_briefing, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!translateRoute(mission.getRoute())) {
            return;
        }

        if (missionCallback != null) {
            missionCallback.onMissionSelected(mission);
        }
        dismiss();
    }

    /**
     * A null response leaves the list empty, which makes the status text visible. The selection is
     * cleared before notifying, so an old index can't point into the new list.
     */
    public void onCampaignsLoaded(CampaignListResponse response) {
        campaigns.clear();

        if (response != null) {
            campaigns.addAll(response.getCampaigns());
        }
        campaignAdapter.clearSelection();
        campaignAdapter.notifyDataSetChanged();

        statusText.setVisibility(campaigns.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setMissionCallback(MissionCallback callback) {
        this.missionCallback = callback;
    }

    /**
     * Rebuilds the radio buttons from scratch in service order. The preferred key is the one saved
     * by selectService, or the first service's key if none was ever saved. Checking a button fires
     * the group's listener, which calls selectService and so saves the key and starts a
     * ServiceConnectTask.
     */
    public void onServicesLoaded(ServiceListResponse response) {
        services.clear();
        services.addAll(response.getServices());
        serviceGroup.removeAllViews();

        // Get the most appropriate service
        String preferredServiceKey = prefs.getString("external_service", null);
        if (preferredServiceKey == null && services.size() > 0) {
            // We have services but no service has ever been selected. Just fallback to
            // the first service
            preferredServiceKey = services.get(0).key;
        }

        int preferredServiceId = -1;

        for (Service service : services) {
            RadioButton button = new RadioButton(getActivity());
            button.setText(service.name);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            serviceGroup.addView(button, params);

            if (preferredServiceKey.equals(service.key)) {
                preferredServiceId = button.getId();
            }
        }

        // -1 remains when no service matched the key, leaving the group unchecked and no task
        // started.
        if (preferredServiceId >= 0) {
            serviceGroup.check(preferredServiceId);
        }
    }

    /**
     * Holds the same list the dialog fills and tracks one selected row index, -1 for none. A first
     * tap on a row highlights it; a second tap on the highlighted row starts that campaign.
     */
    private class CampaignAdapter extends RecyclerView.Adapter {
        private List<Campaign> campaigns;
        private int selectedPosition = -1;

        public CampaignAdapter(List<Campaign> campaigns) {
            this.campaigns = campaigns;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Rebinding a recycled holder for an unselected row clears its selected flag. The selected
         * row keeps the flag its holder already had, so only the holder that took the tap can
         * start a campaign.
         */
        public void bindCampaign(final CampaignViewHolder holder, final int position) {
            Campaign campaign = campaigns.get(position);

            // Set the current campaign to the View that displays it
            String name = campaign.name;
            holder.nameText.setText(name);

            // If this is the selected item a special background color is used. Otherwise
            // return to the normal background color
            if (position == selectedPosition) {
                holder.itemView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                holder.selected = false;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: row 0 is highlighted and row 2 is tapped. Row 0 is redrawn
                    // transparent, selectedPosition becomes 2, and that holder is flagged and
                    // turns light grey. Tapping row 2 again passes both checks and starts the
                    // campaign.
                    if (holder.getAdapterPosition() == selectedPosition && holder.selected) {
                        Campaign campaign = campaigns.get(holder.getAdapterPosition());
                        startCampaign(campaign);
                    } else {
                        // Redraw the old selection and the new
                        notifyItemChanged(selectedPosition);
                        selectedPosition = holder.getLayoutPosition();
                        holder.selected = true;
                        notifyItemChanged(selectedPosition);
                    }
                }
            });
        }

        /**
         * Only resets the index; callers notify the adapter afterwards so the rows are redrawn.
         */
        public void clearSelection() {
            selectedPosition = -1;
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Uses the platform single-text row layout, whose text view has the id text1.
            View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

            return new CampaignViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return campaigns.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindCampaign((CampaignViewHolder) viewHolder, i);
        }
    }

    /**
     * selected marks that this holder took the tap that selected its row.
     */
    private class CampaignViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public boolean selected;

        public CampaignViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView)itemView.findViewById(android.R.id.text1);
            selected = false;
        }
    }

    /**
     * Receives the loaded mission once its route has been converted to map coordinates.
     */
    public interface MissionCallback {
        void onMissionSelected(MissionResponse mission);
    }
}
