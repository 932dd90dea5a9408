/*
 * Binds each Squad in a list to a row showing its name, its count, and owner and invite icons,
 * reusing a recycled row when the list supplies one.
 */
package melmelor.magnum.me.il2bosmap;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import melmelor.magnum.me.il2bosmap.entities.Squad;

import java.util.List;

public class SquadListAdapter extends ArrayAdapter {
    private int layoutResId;
    private List squads;

    public SquadListAdapter(Context context, int layoutResId, List squads) {
        super(context, layoutResId, squads);
        this.layoutResId = layoutResId;
        this.squads = squads;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context given to the constructor must be an Activity, since rows are inflated
            // with its layout inflater.
            Activity activity = (Activity)getContext();
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
        }

        TextView nameView = (TextView)convertView.findViewById(R.id.squad_name);
        TextView countView = (TextView)convertView.findViewById(R.id.squad_count);
        ImageView ownerView = (ImageView)convertView.findViewById(R.id.owner_icon);
        ImageView inviteView = (ImageView)convertView.findViewById(R.id.invite_icon);

        Squad squad = (Squad)squads.get(position);
        nameView.setText(squad.getName());
        // The count is turned into a string, because setText with an int would look it up as a
        // resource id.
        countView.setText("" + squad.getCount());
        // Icons use GONE rather than INVISIBLE, so a hidden icon takes no room in the row.
        ownerView.setVisibility(squad.isOwner() ? View.VISIBLE : View.GONE);
        inviteView.setVisibility(squad.isInvite() ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
