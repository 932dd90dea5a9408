/*
 * Shows the About screen. It makes the links in its license texts clickable and opens the privacy
 * policy screen on request. The license views are gathered from three fixed ids plus every child
 * of a container, and all of them get the same link handling.
 */
package melmelor.magnum.me.il2bosmap;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The children of this container are read by position in the loop below, so each one must
        // be a TextView, or the cast will throw.
        LinearLayout l = findViewById(R.id.licensesContainer);

        List<TextView> links = new ArrayList<>();
        links.add((TextView)findViewById(R.id.gmsLicense));
        links.add((TextView)findViewById(R.id.discordLicense));
        links.add((TextView)findViewById(R.id.legalLicense));

        // Licenses can be added to the layout container without code changes, because every child
        // is picked up here.
        for (int i = 0; i < l.getChildCount(); i++)
            links.add((TextView)l.getChildAt(i));

        makeLinksClickable(links);

        findViewById(R.id.privacyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * LinkMovementMethod lets taps on link spans inside the text open them. Without it the links
     * would show but not respond.
     */
    private void makeLinksClickable(List<TextView> views) {
        for (TextView v : views)
            v.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
