/*
 * Lists the user's squads and pending invitations from the server, and lets the user create, join
 * or reject squads. loadSquads refills the adapter and runs at start, from the refresh menu item,
 * after each successful create, join or reject, and when SquadInfoActivity returns
 * RESULT_FIRST_USER for request code 0. Tapping an invitation opens a dialog to accept or reject
 * it; tapping any other squad opens SquadInfoActivity with that squad as the "squad" extra. The
 * floating button asks for a name and creates a squad with it.
 */
package melmelor.magnum.me.il2bosmap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiProvider;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.bosservice.SquadListResponse;
import melmelor.magnum.me.il2bosmap.entities.Squad;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class SquadsActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Holds the latest list request so onDestroy can cancel it; each loadSquads call overwrites
     * it.
     */
    private Call squadsCall;
    /**
     * Created in onCreate before the first loadSquads, so the list callbacks always have an
     * adapter to fill.
     */
    private SquadListAdapter adapter;

    /**
     * Unlike the other requests, this one shows no progress dialog; errors appear only as toasts,
     * and the old list stays on screen.
     */
    private void loadSquads() {

        squadsCall = ApiProvider.getApi().listSquads();
        squadsCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // A null body, which Retrofit gives for a non-2xx status, is sent to onFailure
                // wrapped in an HttpException.
                SquadListResponse result = (SquadListResponse) response.body();
                if(result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                if(result.isSuccess()) {
                    // Clearing before addAll replaces the whole list with the server's answer
                    // instead of appending to it.
                    adapter.clear();
                    adapter.addAll(result.getSquads());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(SquadsActivity.this,
                            "Error updating squads: " + result.getResponse(),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(SquadsActivity.this,
                        "Error updating squads",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onItemClick uses to open SquadInfoActivity, which sends
        // RESULT_FIRST_USER after leaving or disbanding; any other result leaves the list as it
        // is.
        if(requestCode == 0 && resultCode == RESULT_FIRST_USER)
            loadSquads();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_squads);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SquadsActivity.this);
                builder.setTitle(R.string.menu_squad_add);

                final EditText input = new EditText(SquadsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // A single line keeps the squad-name prompt compact.
                input.setMaxLines(1);
                input.setHint(R.string.new_squad_hint);

                // dp values become pixels through the density: at 3.0, pad is 15 px, side is 57
                // px, and the right inset is 14×3 = 42 px, passed to setView in left, top, right,
                // bottom order.
                float pxInDp = getResources().getDisplayMetrics().density;
                int pad = (int)(5 * pxInDp);
                int side = (int)(19 * pxInDp);
                builder.setView(input, side, pad, (int)(14 * pxInDp), pad);

                builder.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final ProgressDialog progressDialog = new ProgressDialog(SquadsActivity.this);

                        progressDialog.setMessage(getString(R.string.squad_create_progress));
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        // The name is read when the user confirms and sent as typed, empty text
                        // included.
                        String squadName = input.getText().toString();
                        ApiProvider.getApi().createSquad(squadName)
                                .enqueue(new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) {

                                        ServerResponse result = (ServerResponse) response.body();
                                        if(result == null) {
                                            onFailure(call, new HttpException(response));
                                            return;
                                        }

                                        if(result.isSuccess()) {
                                            Toast.makeText(SquadsActivity.this,
                                                    R.string.squad_create_success,
                                                    Toast.LENGTH_SHORT).show();
                                            // The list is reloaded so the new squad appears.
                                            loadSquads();
                                        } else {
                                            Toast.makeText(SquadsActivity.this,
                                                    "Error: " + result.getResponse(),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call call, Throwable t) {
                                        progressDialog.dismiss();
                                        Toast.makeText(SquadsActivity.this,
                                                "Error creating squad",
                                                Toast.LENGTH_SHORT).show();
                                        t.printStackTrace();
                                    }
                                });
                    }
                });

                builder.setNegativeButton(R.string.generic_cancel, null);
                builder.show();
            }
        });

        // The adapter starts on an empty list that loadSquads fills.
        adapter = new SquadListAdapter(this, R.layout.squad_list_item, new ArrayList());
        ListView list = (ListView) findViewById(R.id.squadList);
        // The activity itself handles taps, through onItemClick.
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadSquads();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_squads, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.squads_refresh:
                loadSquads();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, including ones no case matched.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {

        // The squad is taken from the list's own adapter at the tapped position.
        final Squad squad = (Squad) av.getAdapter().getItem(position);

        // Invitations go to the accept-or-reject dialog; any other squad opens its detail screen.
        if(squad.isInvite()) {

            // The dialog has three buttons: accept joins the squad, reject declines the
            // invitation, and the neutral Cancel does nothing.
            new AlertDialog.Builder(SquadsActivity.this)
                    .setTitle(R.string.invitation_title)
                    .setMessage(R.string.invititaion_join_message)
                    .setPositiveButton(R.string.invitation_accept, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final ProgressDialog progressDialog = new ProgressDialog(SquadsActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.invitation_joining));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            ApiProvider.getApi().joinSquad(squad.getId()).enqueue(new Callback() {

                                @Override
                                public void onResponse(Call call, Response response) {

                                    ServerResponse result = (ServerResponse) response.body();
                                    if(result == null) {
                                        onFailure(call, new HttpException(response));
                                        return;
                                    }

                                    if(result.isSuccess()) {
                                        Toast.makeText(SquadsActivity.this,
                                                R.string.invititaion_joined,
                                                Toast.LENGTH_SHORT).show();
                                        // The list is reloaded so the accepted invitation shows up
                                        // as a membership.
                                        loadSquads();
                                    } else {
                                        Toast.makeText(SquadsActivity.this,
                                                "Error: " + result.getResponse(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailure(Call call, Throwable t) {
                                    progressDialog.dismiss();
                                    Toast.makeText(SquadsActivity.this,
                                            "Error joining squad",
                                            Toast.LENGTH_SHORT).show();
                                    t.printStackTrace();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.invitation_reject, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final ProgressDialog progressDialog = new ProgressDialog(SquadsActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.invitation_rejecting));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            // Rejecting follows the same steps as joining, but calls rejectSquad.
                            ApiProvider.getApi().rejectSquad(squad.getId()).enqueue(new Callback() {

                                @Override
                                public void onResponse(Call call, Response response) {

                                    ServerResponse result = (ServerResponse) response.body();
                                    if(result == null) {
                                        onFailure(call, new HttpException(response));
                                        return;
                                    }

                                    if(result.isSuccess()) {
                                        Toast.makeText(SquadsActivity.this,
                                                R.string.invitation_rejected,
                                                Toast.LENGTH_SHORT).show();
                                        // The list is reloaded so the declined invitation drops
                                        // off it.
                                        loadSquads();
                                    } else {
                                        Toast.makeText(SquadsActivity.this,
                                                "Error: " + result.getResponse(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailure(Call call, Throwable t) {
                                    progressDialog.dismiss();
                                    Toast.makeText(SquadsActivity.this,
                                            "Error declining invite",
                                            Toast.LENGTH_SHORT).show();
                                    t.printStackTrace();
                                }
                            });
                        }
                    })
                    .setNeutralButton(R.string.generic_cancel, null)
                    .show();

        } else {

            Intent i = new Intent(this, SquadInfoActivity.class);
            // The squad goes in as a Parcelable extra under the key "squad", which
            // SquadInfoActivity reads with getParcelable.
            i.putExtra("squad", squad);

            // Request code 0 must match the check in onActivityResult, or returning after leaving
            // or disbanding will not reload the list.
            startActivityForResult(i, 0);
        }
    }

    @Override
    protected void onDestroy() {

        // Only the list request is cancelled; create, join and reject requests are not tracked, so
        // they keep running.
        if(squadsCall != null) {
            squadsCall.cancel();
        }

        super.onDestroy();
    }
}
