/*
 * Runs the API client against a local test server through a squad flow. A squad is created and the
 * wingman is invited, and the wingman joins with his own token. The leader then shares a
 * 1500-point route that must reach the wingman whole. The test ends by checking that a call with
 * no token fails.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import melmelor.magnum.me.il2bosmap.TestServer;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.entities.Route;

@RunWith(RobolectricTestRunner.class)
public class ApiProviderTest {
    @Test
    public void requestBodyLargerThanASegmentReachesTheServerIntact() throws Exception {
        TestServer.start();
        AppServer.User wingman = TestServer.login("wingman");
        AppServer.User leader = TestServer.login("leader");
        ApiService api = ApiProvider.getApi();
        api.createSquad("flight").execute();
        // Takes the first listed squad, which on a fresh server is the one just created.
        int squad = api.listSquads().execute().body().getSquads().get(0).getId();
        api.inviteUser(squad, "wingman").execute();
        TestServer.useToken(wingman.token);
        assertTrue(api.joinSquad(squad).execute().body().isSuccess());

        List<Point> points = new ArrayList<>();
        // 1500 points make a large request body, and the distinct x and y values show that order
        // and pairing are kept; the last point is (10493, 6501).
        for (int i = 0; i < 1500; i++) points.add(new Point(i * 7, 8000 - i));
        TestServer.useToken(leader.token);
        assertTrue(api.shareSquad(squad, new Route("stalingrad", points, null, null)).execute().body().isSuccess());

        JsonObject received = wingman.sharedRoutes.get(0);
        assertEquals(1500, received.getAsJsonArray("points").size());
        JsonObject last = received.getAsJsonArray("points").get(1499).getAsJsonObject();
        assertEquals(1499 * 7, last.get("x").getAsInt());
        assertEquals(8000 - 1499, last.get("y").getAsInt());

        // With no token, the server answers without success.
        TestServer.useToken(null);
        assertFalse(api.listSquads().execute().body().isSuccess());
    }
}
