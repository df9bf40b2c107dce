/*
 * Checks the error dialog the app shows for each way a POST request can fail, by reading the title
 * and message of each new alert. Each dialogFor call sends an unknown action through
 * Volley.doPostRequest to a different URL and waits for a fresh dialog. The last case removes the
 * active network, so the same unreachable address then shows the timeout dialog instead of the 502
 * one.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import dev.velsalio.lumawiptv.activities.LoginActivity;
import dev.velsalio.lumawiptv.utils.Volley;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 22: ErrorListener's dialog for each failed answer. */
public class ErrorTest extends AppTestCase {

    private String dialogFor(LoginActivity activity, String url) {
        // Kept so that waitFor can tell a new dialog from one left by an earlier call, comparing
        // by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "no_such_action");
        // The success callback throws, so a request that unexpectedly gets an answer fails the
        // test.
        Volley.doPostRequest(activity, url, params, () -> { throw new AssertionError("no answer expected"); });
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = shadowOf(alert).getView().findViewById(R.id.error_dialog_text);
        // Joined as title / message, for example "Unauthorized error! / ERR::401" for the 401
        // answer.
        return shadowOf(alert).getTitle() + " / " + text.getText();
    }

    @Test
    public void eachErrorShowsItsDialog() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("400 Bad Request error / ERR:400", dialogFor(activity, api.endpoint()));
        assertEquals("Unauthorized error! / ERR::401", dialogFor(activity, serve("a", 401, "no")));
        assertEquals("Bad Gateway Error! / ERR::500", dialogFor(activity, serve("b", 500, "down")));
        assertEquals("Bad Gateway Error / ERR::502", dialogFor(activity, serve("c", 502, "down")));
        // Nothing listens on loopback port 1, so the connection is refused, and that case is
        // expected to show the 502 text under an "Error 502" title.
        assertEquals("Error 502: Bad Gateway Error! / ERR::502", dialogFor(activity, "http://127.0.0.1:1/api.php"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Server Timeout Error / Server took too long to respond", dialogFor(activity, "http://127.0.0.1:1/api.php"));
    }
}
