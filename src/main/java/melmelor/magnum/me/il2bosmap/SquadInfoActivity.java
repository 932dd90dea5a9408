/*
 * Shows the members of one squad, passed in with the launching intent, and lets the user manage
 * that squad through network calls. onCreate reads the Parcelable "squad" extra, sets up the
 * toolbar and a plain list adapter, then calls loadUsers, which refills the adapter from the
 * server behind a progress dialog. A long press on a member opens a context menu: each of its two
 * actions, transferring leadership and kicking, builds its request and callback first and sends
 * the request only after a confirmation dialog. The options menu handles back navigation, leaving,
 * disbanding and inviting. Leaving and disbanding finish the activity with RESULT_FIRST_USER so
 * the calling screen knows to reload. The owner-only choices are gated on squad.isOwner, which a
 * successful leadership transfer sets to false.
 */
package melmelor.magnum.me.il2bosmap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiProvider;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.bosservice.UserListResponse;
import melmelor.magnum.me.il2bosmap.entities.Squad;
import melmelor.magnum.me.il2bosmap.entities.User;

public class SquadInfoActivity extends AppCompatActivity {

    /**
     * Only the member-list request is kept here so onDestroy can cancel it; every other request
     * lives in a local variable.
     */
    private Call usersCall;
    /**
     * Holds User objects; simple_list_item_1 shows each one through its toString.
     */
    private ArrayAdapter userAdapter;
    /**
     * Set once in onCreate and read by every handler; setOwnership in the transfer callback
     * changes this object, so later isOwner checks in the options menu see the new value.
     */
    private Squad squad;

    /**
     * Each call replaces usersCall and shows its own progress dialog, which is dismissed whether
     * the request succeeds or fails.
     */
    private void loadUsers(){

        final ProgressDialog dialog = new ProgressDialog(SquadInfoActivity.this);
        dialog.setMessage(getString(R.string.loading_squad_members));
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();

        usersCall = ApiProvider.getApi().listSquadUsers(squad.getId());
        usersCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // A null body, as Retrofit returns for a non-2xx status, is turned into an
                // HttpException and handled like a network failure.
                UserListResponse result = (UserListResponse) response.body();
                if(result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                if(result.isSuccess()) {
                    // Clearing before addAll makes the list mirror the server's answer exactly; on
                    // an error the old entries stay on screen.
                    userAdapter.clear();
                    userAdapter.addAll(result.getUsers());
                    userAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(SquadInfoActivity.this,
                            "Error retrieving users: " + result.getResponse(),
                            Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(SquadInfoActivity.this,
                        "Error retrieving users",
                        Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity expects to be started with a "squad" Parcelable extra, as SquadsActivity
        // does; everything below reads this object.
        squad = getIntent().getExtras().getParcelable("squad");

        setTitle(squad.getName());
        setContentView(R.layout.activity_squad_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView userList = (ListView) findViewById(R.id.userList);
        userAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1);
        userList.setAdapter(userAdapter);

        // Registering the ListView makes a long press on a row call onCreateContextMenu, with an
        // AdapterContextMenuInfo that holds the row position.
        registerForContextMenu(userList);
        loadUsers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The position indexes the adapter directly, so the header shows the name of the member
        // who was long-pressed.
        User user = (User) userAdapter.getItem(info.position);
        menu.setHeaderTitle(user.getName());

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_user_item_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        // The position is read again from the selected item's menu info, because the menu itself
        // does not keep the user.
        final User user = (User) userAdapter.getItem(info.position);

        // Each handled case assigns both of these, and the default case returns first, so both are
        // set once the switch is done.
        Call call;
        Callback cb;
        // Created ahead of time so both callbacks can dismiss it; it is only shown once the user
        // confirms.
        final ProgressDialog dialog = new ProgressDialog(this);

        // The title is also used as the label of the confirm button below.
        String title = null;
        String content = null;
        String msg = null;

        switch (item.getItemId()) {

            case R.id.user_transfer:
                title = getString(R.string.transfer_leadership_title);
                content = getString(R.string.transfer_leadership, user.getName(), squad.getName());
                msg = getString(R.string.transfer_leadership_msg);

                // The request is only built here; if the user cancels the confirmation it is never
                // enqueued.
                call = ApiProvider.getApi().makeOwner(squad.getId(), user.getId());

                cb = new Callback() {

                    @Override
                    public void onResponse(Call call, Response response) {

                        ServerResponse result = (ServerResponse) response.body();
                        if(result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }

                        if(result.isSuccess()) {
                            // After a transfer the list is reloaded and the ownership flag is
                            // cleared, so owner-only menu actions are now refused and leaving is
                            // allowed.
                            loadUsers();
                            squad.setOwnership(false);
                            Toast.makeText(SquadInfoActivity.this,
                                    getString(R.string.transfer_leadership_done, user.getName()),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SquadInfoActivity.this,
                                    "Error: " + result.getResponse(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Dismissing the progress dialog is the last step of both the success and
                        // the error branch.
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Toast.makeText(SquadInfoActivity.this,
                                "Error transferring ownership",
                                Toast.LENGTH_SHORT).show();
                        t.printStackTrace();
                        dialog.dismiss();
                    }
                };

                break;

            case R.id.user_remove:
                title = getString(R.string.kick_user_title);
                content = getString(R.string.kick_user, user.getName(), squad.getName());
                msg = getString(R.string.kick_user_msg);

                // Like the transfer request, this kick request is built now and sent only after
                // the user confirms.
                call = ApiProvider.getApi().kickUser(squad.getId(), user.getId());

                cb = new Callback() {

                    @Override
                    public void onResponse(Call call, Response response) {

                        ServerResponse result = (ServerResponse) response.body();
                        if(result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }

                        if(result.isSuccess()) {
                            Toast.makeText(SquadInfoActivity.this,
                                    getString(R.string.user_kicked, user.getName()),
                                    Toast.LENGTH_SHORT).show();
                            // The list is reloaded so the removed member disappears from it.
                            loadUsers();
                        } else {
                            Toast.makeText(SquadInfoActivity.this,
                                    "Error: " + result.getResponse(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Toast.makeText(SquadInfoActivity.this,
                                "Error removing user",
                                Toast.LENGTH_SHORT).show();
                        t.printStackTrace();
                        dialog.dismiss();
                    }
                };

                break;

            default:
                // Returning false leaves menu items this activity does not handle to the default
                // handling.
                return false;
        }

        final Callback callback = cb;
        final Call action = call;

        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        // The confirm button carries the action's title and sends the prepared request; Cancel
        // closes the dialog and sends nothing.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The progress dialog is shown before the request is enqueued, so it is
                        // already up when either callback dismisses it.
                        dialog.show();
                        action.enqueue(callback);
                    }
                })
                .setNegativeButton(R.string.generic_cancel, null)
                .show();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_squad_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // RESULT_CANCELED tells SquadsActivity there is nothing to reload.
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;

            case R.id.squad_leave:

                // Owners are turned away with a long toast; the leave confirmation is offered only
                // when isOwner is false.
                if(squad.isOwner()) {
                    Toast.makeText(this, R.string.leave_squad_owner, Toast.LENGTH_LONG).show();

                } else {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.leave_squad_title)
                            .setMessage(getString(R.string.leave_squad, squad.getName()))
                            .setPositiveButton(R.string.leave_squad_title, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final ProgressDialog progressDialog = new ProgressDialog(SquadInfoActivity.this);
                                    progressDialog.setMessage(getString(R.string.leave_squad_progress));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.show();

                                    Call<ServerResponse> call = ApiProvider.getApi().leaveSquad(squad.getId());
                                    call.enqueue(new Callback() {

                                        @Override
                                        public void onResponse(Call call, Response response) {

                                            ServerResponse result = (ServerResponse) response.body();
                                            if(result == null) {
                                                onFailure(call, new HttpException(response));
                                                return;
                                            }

                                            if(result.isSuccess()) {

                                                Toast.makeText(SquadInfoActivity.this,
                                                        getString(R.string.left_squad, squad.getName()),
                                                        Toast.LENGTH_SHORT).show();
                                                // RESULT_FIRST_USER makes SquadsActivity reload its
                                                // list once this activity closes through
                                                // onBackPressed.
                                                setResult(RESULT_FIRST_USER);
                                                onBackPressed();

                                            } else {
                                                Toast.makeText(SquadInfoActivity.this,
                                                        "Error: " + result.getResponse(),
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(Call call, Throwable t) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SquadInfoActivity.this,
                                                    "Error leaving squad",
                                                    Toast.LENGTH_SHORT).show();
                                            t.printStackTrace();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, null)
                            .show();
                }

                break;

            case R.id.squad_disband:

                // Only the owner reaches the disband confirmation; anyone else gets a toast.
                if(!squad.isOwner()) {
                    Toast.makeText(this, R.string.disband_not_owner, Toast.LENGTH_SHORT).show();

                } else {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.disband_squad_title)
                            .setMessage(getString(R.string.disband_squad, squad.getName()))
                            .setPositiveButton(R.string.disband_squad_title, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final ProgressDialog progressDialog = new ProgressDialog(SquadInfoActivity.this);
                                    progressDialog.setMessage(getString(R.string.disband_progress));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.show();

                                    ApiProvider.getApi().disbandSquad(squad.getId()).enqueue(new Callback() {
                                        @Override
                                        public void onResponse(Call call, Response response) {

                                            ServerResponse result = (ServerResponse) response.body();
                                            if(result == null) {
                                                onFailure(call, new HttpException(response));
                                                return;
                                            }

                                            if(result.isSuccess()) {

                                                Toast.makeText(SquadInfoActivity.this,
                                                        getString(R.string.squad_disbanded, squad.getName()),
                                                        Toast.LENGTH_SHORT).show();
                                                // Disbanding uses the same result code as leaving,
                                                // so the caller reloads in both cases.
                                                setResult(RESULT_FIRST_USER);
                                                onBackPressed();

                                            } else {
                                                Toast.makeText(SquadInfoActivity.this,
                                                        "Error: " + result.getResponse(),
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(Call call, Throwable t) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SquadInfoActivity.this,
                                                    "Error disbanding squad",
                                                    Toast.LENGTH_SHORT).show();
                                            t.printStackTrace();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, null)
                            .show();
                }

                break;

            case R.id.squad_invite:

                // Only the owner gets the invite prompt; anyone else gets a toast.
                if(!squad.isOwner()) {
                    Toast.makeText(this, R.string.invite_not_owner, Toast.LENGTH_SHORT).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.invite);

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setHint(R.string.invite_hint);

                    // dp values become pixels through the density: at 2.0, pad is 10 px, side is
                    // 19×2 = 38 px, and the right inset is 14×2 = 28 px, passed to setView in
                    // left, top, right, bottom order.
                    float pxInDp = getResources().getDisplayMetrics().density;
                    int pad = (int)(5 * pxInDp);
                    int side = (int)(19 * pxInDp);
                    builder.setView(input, side, pad, (int)(14 * pxInDp), pad);

                    builder.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The name is sent exactly as typed, empty text included; the server
                            // decides whether it is valid.
                            final String username = input.getText().toString();
                            final ProgressDialog progressDialog = new ProgressDialog(SquadInfoActivity.this);

                            progressDialog.setMessage(getString(R.string.invitation_progress));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            ApiProvider.getApi().inviteUser(squad.getId(), username).enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) {

                                    ServerResponse result = (ServerResponse) response.body();
                                    if(result == null) {
                                        onFailure(call, new HttpException(response));
                                        return;
                                    }

                                    if(result.isSuccess()) {
                                        Toast.makeText(SquadInfoActivity.this,
                                                getString(R.string.invitation_sent, username),
                                                Toast.LENGTH_SHORT).show();
                                        // After a successful invitation the member list is
                                        // reloaded.
                                        loadUsers();
                                    } else {
                                        Toast.makeText(SquadInfoActivity.this,
                                                "Error: " + result.getResponse(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailure(Call call, Throwable t) {
                                    progressDialog.dismiss();
                                    Toast.makeText(SquadInfoActivity.this,
                                            "Error sending invitation",
                                            Toast.LENGTH_SHORT).show();
                                    t.printStackTrace();
                                }
                            });
                        }
                    });

                    builder.setNegativeButton(R.string.generic_cancel, null);
                    builder.show();
                }

                break;
        }

        // Returns true for every item, including ones no case matched.
        return true;
    }

    @Override
    protected void onDestroy() {

        // Only the member-list request is cancelled; requests already sent from menus or dialogs
        // keep running.
        if(usersCall != null) {
            usersCall.cancel();
        }

        super.onDestroy();
    }
}
