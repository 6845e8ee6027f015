/*
 * Tests the instrumentation variant of AccessibilityChecker. Its runStandardChecks returns a
 * CompletableFuture of StarkAccessibilityCheckResult, which are plain string-valued copies of the
 * framework results. The future completes only after the report upload has been answered. Server
 * and property setup match the other module's tests: a fresh MockWebServer per test, its /report
 * URL in co.brarovel.accessibility.reportUrl. The tests check the mapped fields and the request
 * body, exceptional completion when the upload is refused or cannot connect, that the thread
 * finishing the work ends afterwards, and that a null root gives an already finished empty result.
 */
package co.brarovel.accessibility.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.apps.common.testing.accessibility.framework.checks.TouchTargetSizeCheck;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityCheckerTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointReportAtServer() throws Exception {
        server.start();
        System.setProperty("co.brarovel.accessibility.reportUrl", server.url("/report").toString());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("co.brarovel.accessibility.reportUrl");
        server.shutdown();
    }

    /** A shown screen holding one unlabelled ImageButton of 30 by 30 pixels. */
    private static View shownScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.addView(new ImageButton(activity), new LinearLayout.LayoutParams(30, 30));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        return root;
    }

    @Test
    public void completesWithMappedResultsOnceTheUploadSucceeded() throws Exception {
        // A 201 must also count as success, so the checker cannot be accepting only 200.
        server.enqueue(new MockResponse().setResponseCode(201));

        // The 10-second bound keeps the test from hanging if the future never completes.
        List<StarkAccessibilityCheckResult> results = new AccessibilityChecker("key-2")
                .runStandardChecks(shownScreen(), "Checkout").get(10, TimeUnit.SECONDS);

        // In this variant type and checkClass are strings, so the check is matched by its class
        // name; orElseThrow fails the test when no such error exists.
        StarkAccessibilityCheckResult tooSmall = results.stream()
                .filter(r -> r.getType().equals("ERROR") && TouchTargetSizeCheck.class.getName().equals(r.getCheckClass()))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("TOUCH_TARGET_SIZE", tooSmall.getCategory());
        assertEquals("android.widget.ImageButton", tooSmall.getElementClassName());
        // The touch-target message states sizes in dp, not pixels, although the button was laid
        // out as 30 by 30 pixels.
        assertTrue(tooSmall.getMessage().contains("dp"));

        // One second is enough because the server recorded the request before answering, and the
        // future only completes after that answer.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("Bearer key-2", request.getHeader("Authorization"));
        JsonObject data = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Checkout", data.get("name").getAsString());
        // Marks the report as coming from this module; the other module's body omits the field.
        assertEquals("instrumentation", data.get("type").getAsString());
        JsonArray sent = data.getAsJsonArray("results");
        assertEquals(results.size(), sent.size());
        // Compared index by index, so the uploaded entries must keep the order of the returned
        // list.
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(results.get(i).getType(), sent.get(i).getAsJsonObject().get("type").getAsString());
            assertEquals(results.get(i).getShortMessage(), sent.get(i).getAsJsonObject().get("shortMessage").getAsString());
        }
    }

    @Test
    public void failsWhenTheReportIsRefusedOrUnreachable() throws Exception {
        // First a 401 refusal with a body, then, after shutdown, a server that refuses
        // connections; both must fail the same way.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("bad key"));
        assertUploadFailure(new AccessibilityChecker("key-2").runStandardChecks(shownScreen(), "Checkout"));

        server.shutdown();
        assertUploadFailure(new AccessibilityChecker("key-2").runStandardChecks(shownScreen(), "Checkout"));
    }

    /**
     * Any completion with a value reaches fail(), whose AssertionError is not caught below; a
     * timeout propagates as TimeoutException.
     */
    private static void assertUploadFailure(CompletableFuture<List<StarkAccessibilityCheckResult>> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
            fail("the future should complete exceptionally");
        } catch (ExecutionException e) {
            // The future's failure is wrapped in ExecutionException by get(), so the checker's own
            // exception is its cause.
            assertTrue(e.getCause() instanceof RuntimeException);
            assertTrue(e.getCause().getMessage().startsWith("Unable to send accessibility results"));
        }
    }

    @Test
    public void workerThreadEndsOnceTheReportIsSent() throws Exception {
        // The delay keeps the future open until the callback below is attached, so the callback
        // runs on the worker thread that completes it.
        server.enqueue(new MockResponse().setResponseCode(201).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        Thread worker = new AccessibilityChecker("key-2").runStandardChecks(shownScreen(), "Checkout")
                .thenApply(results -> Thread.currentThread()).get(10, TimeUnit.SECONDS);
        // The thread that completed the future must stop once the report is sent; join waits up to
        // 5 seconds and isAlive confirms it did.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void nullRootGivesCompletedEmptyList() throws Exception {
        CompletableFuture<List<StarkAccessibilityCheckResult>> future = new AccessibilityChecker("key-2").runStandardChecks(null, "Checkout");
        // With a null root the future is already done when returned, so no background work and no
        // request ever start.
        assertTrue(future.isDone());
        assertTrue(future.get().isEmpty());
        assertEquals(0, server.getRequestCount());
    }
}
