/*
 * Runs the accessibility framework's latest hierarchy checks on an Android view tree and uploads a
 * simplified JSON summary of the findings to a remote report endpoint. The constructor fixes the
 * endpoint, HTTP client and Gson instance once per checker. runStandardChecks snapshots the view
 * tree, collects every check's results, passes them to sendResultsToStark and returns a copy. The
 * upload runs on its own single-thread executor, so the caller returns without waiting for it, and
 * upload failures are only logged.
 */
package co.brarovel.accessibility;

import android.view.View;

import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckPreset;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckResult;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheck;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheckResult;
import com.google.android.apps.common.testing.accessibility.framework.uielement.AccessibilityHierarchyAndroid;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AccessibilityChecker {

    /**
     * Default endpoint, used whenever the reportUrl system property is absent or empty.
     */
    private static final String STARK_REPORT_URL = "https://app.brightscan.example/api/automated-scan/result/android";
    private static final MediaType JSON
            = MediaType.get("application/json");

    private final String reportUrl;
    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * Sent unchanged as a Bearer token in the Authorization header of each upload.
     */
    private final String apiKey;

    public AccessibilityChecker(String apiKey) {
        this.apiKey = apiKey;
        // The report endpoint can be overridden through a system property.
        String customUrl = System.getProperty("co.brarovel.accessibility.reportUrl");
        // An empty property value counts as missing, so the default endpoint is used.
        if (customUrl != null && !customUrl.isEmpty()) {
            this.reportUrl = customUrl;
        } else {
            this.reportUrl = STARK_REPORT_URL;
        }
        this.httpClient = new OkHttpClient.Builder()
                .build();
        // With serializeNulls, a null value is still written as a key; for example, a null title
        // appears as "title": null.
        this.gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Returns all findings from the LATEST preset. Returns an empty list if rootView is null or
     * any step throws. An upload is attempted only when at least one result exists.
     */
    public List<AccessibilityCheckResult> runStandardChecks(View rootView, String scanName) {
        if (rootView == null) {
            System.err.println("AccessibilityChecker: rootView cannot be null.");
            return new ArrayList<>();
        }

        try {
            AccessibilityHierarchyAndroid hierarchy = AccessibilityHierarchyAndroid.newBuilder(rootView)
                    .setObtainCharacterLocations(true)
                    .build();

            ImmutableSet<AccessibilityHierarchyCheck> checks = AccessibilityCheckPreset.getAccessibilityHierarchyChecksForPreset(
                    AccessibilityCheckPreset.LATEST);

            List<AccessibilityHierarchyCheckResult> results = new ArrayList<>();
            for (AccessibilityHierarchyCheck check : checks) {
                results.addAll(check.runCheckOnHierarchy(hierarchy));
            }

            sendResultsToStark(results, scanName);
            return new ArrayList<>(results);
        } catch (Exception e) {
            System.err.println("AccessibilityChecker: Exception during accessibility check execution.");
            return Collections.emptyList();
        }
    }

    private void sendResultsToStark(List<AccessibilityHierarchyCheckResult> results, String scanName) {
        // No request is made for zero results, so a scan with no findings is never reported.
        if (results == null || results.isEmpty()) {
            return;
        }

        List<Map<String, Object>> simplifiedResults = results.stream().map(result -> {
            Map<String, Object> simplifiedResult = new LinkedHashMap<>();

            // If no preset check matches the source class name, the checkClass, category and
            // helpUrl keys are omitted entirely rather than written as null.
            AccessibilityHierarchyCheck check = AccessibilityCheckPreset.getHierarchyCheckForClassName(
                    result.getSourceCheckClass().getName());
            if (check != null) {
                simplifiedResult.put("checkClass", check.getClass().getName());
                simplifiedResult.put("category", check.getCategory().name());
                simplifiedResult.put("helpUrl", check.getHelpUrl());
            }

            // A null result type is reported as the string UNKNOWN.
            simplifiedResult.put("type", result.getType() != null
                    ? result.getType().toString() : "UNKNOWN");

            // All three messages are localized with the device's default locale at the time of
            // mapping.
            simplifiedResult.put("title", result.getTitleMessage(Locale.getDefault()));
            simplifiedResult.put("message", result.getMessage(Locale.getDefault()));
            simplifiedResult.put("shortMessage", result.getShortMessage(Locale.getDefault()));

            if (result.getElement() != null) {
                simplifiedResult.put("element", result.getElement().toString());
                if (result.getElement().getClassName() != null) {
                    simplifiedResult.put("elementClassName", result.getElement().getClassName().toString());
                }
            }

            return simplifiedResult;
        }).collect(Collectors.toList());

        // The body takes the shape {"data":{"name":scanName,"results":[...]}}, and LinkedHashMap
        // keeps the keys in insertion order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("name", scanName);
        payload.put("results", simplifiedResults);

        Map<String, Object> wrapper = new LinkedHashMap<>();
        wrapper.put("data", payload);

        String jsonData = this.gson.toJson(wrapper);

        RequestBody body = RequestBody.create(jsonData, JSON);
        Request request = new Request.Builder()
                .url(this.reportUrl)
                .put(body)
                .addHeader("Authorization", "Bearer " + this.apiKey)
                .build();

        // Each call creates a fresh executor that runs just this one upload task.
        ExecutorService tasker = Executors.newSingleThreadExecutor();
        tasker.submit(() -> {
            System.out.println("AccessibilityChecker: Attempting to send " + simplifiedResults.size() + " results to Brightscan");
            // The body is read before the status check so that a failure message can include it.
            // Try-with-resources closes the response in every case.
            try (Response response = this.httpClient.newCall(request).execute()) {
                String responseBodyString = null;
                if (response.body() != null) {
                    responseBodyString = response.body().string();
                }
                if (!response.isSuccessful()) {
                    System.err.println("AccessibilityChecker: Unable to save results. Headers: "
                            + response.headers());
                    // This is caught by the IOException handler below and logged there, so nothing
                    // reaches the caller.
                    throw new IOException("Unexpected code " + response + " - Body: " + responseBodyString);
                }
                System.out.println("AccessibilityChecker: Results successfully sent to Brightscan");
            } catch (IOException e) {
                System.err.println("AccessibilityChecker: IOException during SaaS POST: " + e.getMessage());
            } catch (Exception e) {
                System.err.println("AccessibilityChecker: Non-IOException during SaaS POST: " + e.getMessage());
            }
        });
        // shutdown does not wait or cancel: the queued upload still runs, and then the thread
        // ends.
        tasker.shutdown();
    }
}
