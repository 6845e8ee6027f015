/*
 * Tests, under Robolectric, that AccessibilityChecker.runStandardChecks returns the framework's
 * check results for a shown view tree and also PUTs a JSON summary of them to a report endpoint.
 * Before each test, a fresh MockWebServer is started and the system property
 * co.brarovel.accessibility.reportUrl is pointed at its /report path. After each test, the
 * property is cleared and the server is stopped. The shared screen holds one unlabelled 30 by 30
 * pixel ImageButton, which the speakable-text check reports as an error. The tests cover the
 * request's method, header and body, a null root that sends nothing, and a refused upload that
 * still leaves the caller with its results.
 */
package co.brarovel.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckResult;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckResult.AccessibilityCheckResultType;
import com.google.android.apps.common.testing.accessibility.framework.checks.SpeakableTextPresentCheck;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityCheckerTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own server and its
     * own queue of responses.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointReportAtServer() throws Exception {
        server.start();
        // The URL carries the port picked by start(), so the property can only be set once the
        // server runs, and it must be set before runStandardChecks.
        System.setProperty("co.brarovel.accessibility.reportUrl", server.url("/report").toString());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared first so that nothing run later in the same JVM reports to a server that has
        // stopped.
        System.clearProperty("co.brarovel.accessibility.reportUrl");
        server.shutdown();
    }

    /** A shown screen holding one unlabelled ImageButton of 30 by 30 pixels. */
    private static View shownScreen() {
        // setup() takes the activity through create, start and resume, so the content view set
        // below is attached to a visible window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.addView(new ImageButton(activity), new LinearLayout.LayoutParams(30, 30));
        activity.setContentView(root);
        // Runs the pending main-looper tasks so the layout pass is done and the button has its 30
        // by 30 bounds before any check reads them.
        ShadowLooper.idleMainLooper();
        return root;
    }

    @Test
    public void returnsResultsAndUploadsTheirSummaryWithTheKey() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));

        List<AccessibilityCheckResult> results = new AccessibilityChecker("key-1").runStandardChecks(shownScreen(), "Home");

        // The unlabelled ImageButton must give at least one ERROR from SpeakableTextPresentCheck;
        // other checks may add further results.
        assertTrue(results.stream().anyMatch(r -> r.getType() == AccessibilityCheckResultType.ERROR
                && r.getSourceCheckClass() == SpeakableTextPresentCheck.class));
        // The upload may finish after runStandardChecks returns, so the test waits up to 10
        // seconds; a null here means no request arrived.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("PUT", request.getMethod());
        assertEquals("Bearer key-1", request.getHeader("Authorization"));
        JsonObject data = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Home", data.get("name").getAsString());
        // This module's summary carries no type field, unlike the instrumentation module, which
        // sends "instrumentation".
        assertFalse(data.has("type"));
        JsonArray sent = data.getAsJsonArray("results");
        // One JSON entry per returned result, so nothing is dropped or added on the way to the
        // server.
        assertEquals(results.size(), sent.size());
        JsonObject unlabelled = null;
        for (int i = 0; i < sent.size(); i++) {
            JsonObject entry = sent.get(i).getAsJsonObject();
            if (entry.get("type").getAsString().equals("ERROR")
                    && entry.get("checkClass").getAsString().equals(SpeakableTextPresentCheck.class.getName())) {
                unlabelled = entry;
            }
        }
        assertNotNull(unlabelled);
        // Category and element class are sent as plain strings, the category by its enum name.
        assertEquals("CONTENT_LABELING", unlabelled.get("category").getAsString());
        assertEquals("android.widget.ImageButton", unlabelled.get("elementClassName").getAsString());
        // Only the presence of these keys is checked; their text comes from the framework's own
        // wording.
        for (String key : new String[] {"helpUrl", "title", "message", "shortMessage", "element"}) {
            assertTrue(key, unlabelled.has(key));
        }
    }

    @Test
    public void nullRootGivesEmptyListAndSendsNothing() throws Exception {
        // A null root returns an empty list straight away, and the one-second wait confirms no
        // upload was attempted.
        assertTrue(new AccessibilityChecker("key-1").runStandardChecks(null, "Home").isEmpty());
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void failedUploadIsOnlyLogged() throws Exception {
        // A 500 with a body must not reach the caller: runStandardChecks still returns normally
        // with its results.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

        List<AccessibilityCheckResult> results = new AccessibilityChecker("key-1").runStandardChecks(shownScreen(), "Home");

        assertFalse(results.isEmpty());
        // The request is still made, so the failure comes from the response and not from skipping
        // the upload.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
    }
}
