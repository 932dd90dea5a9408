/*
 * Fetches a squad list through ApiProvider, shows it in a dialog and hands the tapped Squad to the
 * host activity, which must implement SquadSelectListener. onCreateDialog builds the list with an
 * empty adapter and a blank view that stands in for it. Each onStart sends a fresh request and
 * onStop cancels it, so the list reloads whenever the dialog becomes visible. Squads flagged as
 * invites are dropped from the result. When a load fails, the blank view shows an error, and
 * tapping it loads again.
 */
package melmelor.magnum.me.il2bosmap;

import retrofit2.HttpException;
import retrofit2.Response;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import melmelor.magnum.me.il2bosmap.bosservice.SquadListResponse;
import melmelor.magnum.me.il2bosmap.entities.Squad;

import java.util.ArrayList;
import java.util.Iterator;

import app.network.ApiProvider;

public class SquadSelectDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    public interface SquadSelectListener {
        void onSquadSelected(Squad squad);
    }

    private SquadSelectListener listener;
    private SquadListAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private retrofit2.Call currentCall;
    /**
     * Set after a failed load; only then does tapping the blank view start a new request.
     */
    private boolean reloadNeeded = false;

    private void loadSquads() {
        // The list is emptied, the spinner shown and the blank view hidden before the request, so
        // no stale error text shows while loading.
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        reloadNeeded = false;

        currentCall = ApiProvider.getApi().listSquads();
        currentCall.enqueue(new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, Response response) {
                SquadListResponse squadResponse = (SquadListResponse)response.body();
                // A response without a body, such as one with an HTTP error status, goes down the
                // failure path with an HttpException.
                if (squadResponse == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                if (squadResponse.isSuccess()) {
                    // Invite entries are removed from the response's own list, so the adapter
                    // receives only squads that aren't invites.
                    for (Iterator<Squad> it = squadResponse.getSquads().iterator(); it.hasNext();) {
                        if (it.next().isInvite()) {
                            it.remove();
                        }
                    }

                    // An empty result keeps reloadNeeded false, so the blank view shows the
                    // no-squads text and a tap on it does nothing. The ListView shows that view on
                    // its own once the adapter is empty.
                    if (squadResponse.getSquads().size() == 0) {
                        emptyView.setText(R.string.no_squads);
                    }

                    adapter.clear();
                    adapter.addAll(squadResponse.getSquads());
                    adapter.notifyDataSetChanged();
                } else {
                    emptyView.setText(R.string.squad_update_error);
                    emptyView.setVisibility(View.VISIBLE);
                    reloadNeeded = true;
                    Toast.makeText(getActivity(),
                            "Error updating squads: " + squadResponse.getResponse(),
                            Toast.LENGTH_SHORT).show();
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                // Cancellation from onStop or onCancel also lands here and is ignored.
                if (call.isCanceled()) {
                    return;
                }

                Toast.makeText(getActivity(),
                        "Error updating squads", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                emptyView.setText(R.string.squad_update_error);
                emptyView.setVisibility(View.VISIBLE);
                reloadNeeded = true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (SquadSelectListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    getActivity().toString() + " must implement SquadSelectListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // isExecuted is true once the call is enqueued, so only a sent request is cancelled.
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        if (reloadNeeded) {
            loadSquads();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_squad_select, null);

        adapter = new SquadListAdapter(context, R.layout.list_squad_row, new ArrayList());

        progressBar = (ProgressBar) content.findViewById(R.id.squad_load_progress);

        emptyView = (TextView) content.findViewById(R.id.squad_select_blank);
        // The blank view doubles as a reload button through onClick.
        emptyView.setOnClickListener(this);

        ListView squadList = (ListView)content.findViewById(R.id.squad_list);
        // The ListView shows emptyView whenever the adapter holds no rows.
        squadList.setEmptyView(emptyView);
        squadList.setOnItemClickListener(this);
        squadList.setAdapter(adapter);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.select_squad)
                .setView(content)
                .create();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        Squad squad = (Squad)adapterView.getItemAtPosition(i);
        dismiss();
        listener.onSquadSelected(squad);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSquads();
    }

    /**
     * A request still running when the dialog stops is cancelled, so no answer reaches a detached
     * dialog; onStart loads the list again.
     */
    @Override
    public void onStop() {
        currentCall.cancel();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (SquadSelectListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    getActivity().toString() + " must implement SquadSelectListener");
        }
    }
}
