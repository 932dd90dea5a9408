/*
 * Checks the about screen after a full Robolectric setup. Every licence row must be a tappable
 * link, the gmsLicense text must accept link taps, and the privacy button must start the policy
 * screen.
 */
package melmelor.magnum.me.il2bosmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void licencesAreLinksAndPrivacyButtonOpensThePolicy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        LinearLayout licences = activity.findViewById(R.id.licensesContainer);
        // The loop below passes on an empty container, so at least one row is required first.
        assertTrue(licences.getChildCount() > 0);
        for (int i = 0; i < licences.getChildCount(); i++) {
            TextView licence = (TextView) licences.getChildAt(i);
            assertTrue(licence.getMovementMethod() instanceof LinkMovementMethod);
            // A link movement method alone does not make a row a link; it also needs URL spans, so
            // both are checked.
            assertTrue(licence.getUrls().length > 0);
        }
        assertTrue(((TextView) activity.findViewById(R.id.gmsLicense)).getMovementMethod() instanceof LinkMovementMethod);

        activity.findViewById(R.id.privacyButton).performClick();
        // Robolectric records started intents instead of launching them, so the click is judged by
        // the target class of the next recorded intent.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }
}
