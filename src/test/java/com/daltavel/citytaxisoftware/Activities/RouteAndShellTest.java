/*
 * Checks that DirectionsJSONParser joins the points of every leg of a route into one list of
 * string lat and lng maps, and that ShellExecuter returns a command's full output even when it
 * exceeds a pipe's buffer.
 */
package com.daltavel.citytaxisoftware.Activities;

import com.daltavel.citytaxisoftware.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The directions parser's route points, and a shell command's output. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndShellTest extends AppTest {

    /**
     * Builds one leg whose steps each carry an encoded polyline string.
     */
    static JSONObject leg(String... polylines) throws Exception {
        JSONArray steps = new JSONArray();
        for (String p : polylines) {
            steps.put(new JSONObject().put("polyline", new JSONObject().put("points", p)));
        }
        return new JSONObject().put("steps", steps);
    }

    @Test
    public void aRouteWithAWaypointComesBackOnceWithThePointsOfBothLegs() throws Exception {
        // Three points in one step, then one point in the second leg.
        JSONObject reply = new JSONObject().put("routes", new JSONArray().put(new JSONObject()
                .put("legs", new JSONArray().put(leg("_p~iF~ps|U_ulLnnqC_mqNvxq`@")).put(leg("_p~iF~ps|U")))));
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(reply);
        // Both legs count toward one route, so the waypoint does not split it.
        assertEquals(1, routes.size());
        assertEquals(4, routes.get(0).size());
        assertEquals("40.7", routes.get(0).get(1).get("lat"));
        assertEquals("-120.95", routes.get(0).get(1).get("lng"));
        assertEquals("43.252", routes.get(0).get(2).get("lat"));
        assertEquals("38.5", routes.get(0).get(3).get("lat"));
    }

    @Test
    public void shellCommandOutputIsReturned() {
        // The Java escape leaves a backslash-n for printf to turn into a line break.
        assertEquals("taxi\nmeter\n", new ShellExecuter().Executer("printf taxi\\nmeter\\n"));
    }

    @Test(timeout = 20000)
    public void shellCommandWithMoreOutputThanAPipeHoldsIsReturned() {
        // seq 1 20000 writes 108894 bytes, more than Linux's default 64 KiB pipe buffer, so output
        // must be drained while the command runs; the timeout fails a hang.
        String out = new ShellExecuter().Executer("seq 1 20000");
        assertEquals(20000, out.split("\n").length);
        assertTrue(out.endsWith("\n19999\n20000\n"));
    }
}
