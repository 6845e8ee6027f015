/*
 * Runs the accessibility framework's latest check preset over a view hierarchy, turns each finding
 * into a string-only result, and uploads the findings as JSON in an HTTP PUT with a bearer token.
 * runStandardChecks builds the hierarchy and runs the checks on the caller's thread, then passes
 * the raw findings to sendResultsToStark. That method builds the request and queues it on the
 * checker's single worker thread. The future given to the caller completes only once the upload
 * has finished: with the mapped results on success, or exceptionally when the checks or the upload
 * fail.
 */
package co.brarovel.accessibility.instrumentation;

import android.view.View;

import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckPreset;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheck;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheckResult;
import com.google.android.apps.common.testing.accessibility.framework.uielement.AccessibilityHierarchyAndroid;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AccessibilityChecker {

    /**
     * Default endpoint, used when the system property read in the constructor is absent or empty.
     */
    private static final String STARK_REPORT_URL = "https://app.scanner.example/api/automated-scan/result/android";
    private static final MediaType JSON = MediaType.get("application/json");

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final ExecutorService executor;
    /**
     * Sent as a bearer token with every upload; the constructor stores it as given.
     */
    private final String apiKey;
    private final String reportUrl;

    public AccessibilityChecker(final String apiKey) {
        this.apiKey = apiKey;
        // The property is read only here, so changing it after construction does not affect this
        // checker.
        String customUrl = System.getProperty("co.brarovel.accessibility.reportUrl");
        if (customUrl != null && !customUrl.isEmpty()) {
            this.reportUrl = customUrl;
        } else {
            this.reportUrl = STARK_REPORT_URL;
        }
        this.httpClient = new OkHttpClient.Builder().build();
        // serializeNulls keeps keys whose values are null, so a null scanName is written as
        // "name": null instead of being dropped from the payload.
        this.gson = new GsonBuilder().serializeNulls().create();
        // A single worker thread sends reports from several scans one at a time, in the order they
        // were submitted. It ends after a second without work, so a discarded checker leaves no
        // thread behind; the next report starts a new one.
        ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        worker.allowCoreThreadTimeOut(true);
        this.executor = worker;
    }

    /**
     * Runs the latest preset of accessibility checks on the given view hierarchy and
     * asynchronously sends the results to Stark.
     *
     * @param rootView The root view of the screen to check.
     * @param scanName The name reported with the scan.
     * @return A CompletableFuture that resolves to the list of check results, or completes
     *         exceptionally if the checks or the sending fail. A null rootView yields an empty list.
     */
    public CompletableFuture<List<StarkAccessibilityCheckResult>> runStandardChecks(View rootView, String scanName) {
        // A null root short-circuits: no checks run, nothing is uploaded, and the returned future
        // is already complete with an empty list.
        if (rootView == null) {
            System.err.println("AccessibilityChecker: rootView cannot be null.");
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        CompletableFuture<List<StarkAccessibilityCheckResult>> overallFuture = new CompletableFuture<>();

        try {
            // The hierarchy snapshot and every check run synchronously on the calling thread; only
            // the upload is deferred to the worker.
            AccessibilityHierarchyAndroid hierarchy = AccessibilityHierarchyAndroid.newBuilder(rootView)
                    .setObtainCharacterLocations(true)
                    .build();

            ImmutableSet<AccessibilityHierarchyCheck> checks = AccessibilityCheckPreset.getAccessibilityHierarchyChecksForPreset(
                AccessibilityCheckPreset.LATEST
            );

            List<AccessibilityHierarchyCheckResult> atfResults = new ArrayList<>();
            // Findings from all checks are gathered into one flat list, in the set's iteration
            // order.
            for (AccessibilityHierarchyCheck check : checks) {
                atfResults.addAll(check.runCheckOnHierarchy(hierarchy));
            }

            List<StarkAccessibilityCheckResult> mappedStarkResults = atfResults.stream()
                    .map(StarkAccessibilityCheckResult::fromHierarchyCheckResult)
                    .collect(Collectors.toList());

            // The raw framework results are passed here rather than the mapped ones, because the
            // upload payload is built from them. If no check reported anything, the returned
            // future is already complete, so the caller gets an empty list and no request is made.
            CompletableFuture<Void> sendResultsFuture = sendResultsToStark(atfResults, scanName);

            // This callback runs on the worker thread once the upload ends, or at once on the
            // caller's thread if the future was already complete. An upload failure is wrapped,
            // with the original kept as the cause.
            sendResultsFuture.whenComplete((voidResult, throwable) -> {
                if (throwable != null) {
                    System.err.println("AccessibilityChecker: Failed to send results to Stark: " + throwable.getMessage());
                    overallFuture.completeExceptionally(new RuntimeException(
                            "Unable to send accessibility results. Please check your Stark token and network connection.", throwable));
                } else {
                    overallFuture.complete(mappedStarkResults);
                }
            });

        } catch (Exception e) {
            System.err.println("AccessibilityChecker: Error during accessibility check execution: " + e.getMessage());
            overallFuture.completeExceptionally(new RuntimeException("Error during accessibility check execution before sending results.", e));
        }

        return overallFuture;
    }

    /**
     * Builds the whole request on the caller's thread and leaves only the blocking network call to
     * the worker. The returned future is completed by the worker, or completed at once when there
     * is nothing to send.
     */
    private CompletableFuture<Void> sendResultsToStark(List<AccessibilityHierarchyCheckResult> atfResults, String scanName) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (atfResults == null || atfResults.isEmpty()) {
            System.out.println("AccessibilityChecker: No results to send to Stark.");
            future.complete(null);
            return future;
        }

        List<Map<String, Object>> simplifiedResults = new ArrayList<>();

        for (AccessibilityHierarchyCheckResult atfResult : atfResults) {
            Map<String, Object> resultMap = new LinkedHashMap<>();

            // Finds the check instance from the result's source class name to get its category and
            // help URL. When the lookup returns null, these three keys are left out of the map
            // entirely instead of being written as null.
            AccessibilityHierarchyCheck check = AccessibilityCheckPreset.getHierarchyCheckForClassName(atfResult.getSourceCheckClass().getName());

            if (check != null) {
                resultMap.put("checkClass", check.getClass().getName());
                resultMap.put("category", check.getCategory().name());
                resultMap.put("helpUrl", check.getHelpUrl());
            }

            // A missing type is sent as the text "UNKNOWN".
            resultMap.put("type", atfResult.getType() != null ? atfResult.getType().toString() : "UNKNOWN");
            resultMap.put("title", atfResult.getTitleMessage(Locale.getDefault()));
            resultMap.put("message", atfResult.getMessage(Locale.getDefault()));
            resultMap.put("shortMessage", atfResult.getShortMessage(Locale.getDefault()));

            if (atfResult.getElement() != null) {
                resultMap.put("element", atfResult.getElement().toString());
                if (atfResult.getElement().getClassName() != null) {
                    resultMap.put("elementClassName", atfResult.getElement().getClassName().toString());
                }
            }
            simplifiedResults.add(resultMap);
        }

        // The JSON has the shape {"data": {"name", "type": "instrumentation", "results": [...]}}.
        // LinkedHashMap keeps the keys in the order they were inserted.
        Map<String, Object> reportPayload = new LinkedHashMap<>();
        reportPayload.put("name", scanName);
        reportPayload.put("type", "instrumentation");
        reportPayload.put("results", simplifiedResults);

        Map<String, Object> jsonMap = new LinkedHashMap<>();
        jsonMap.put("data", reportPayload);

        String jsonPayload = gson.toJson(jsonMap);
        RequestBody body = RequestBody.create(jsonPayload, JSON);

        Request request = new Request.Builder()
                .url(reportUrl)
                .put(body)
                .addHeader("Authorization", "Bearer " + this.apiKey)
                .build();

        // The worker's unbounded queue means uploads from several scans are sent one after
        // another, in the order they were submitted.
        executor.submit(() -> {
            System.out.println("AccessibilityChecker: Attempting to send " + simplifiedResults.size() + " results to Stark");
            // try-with-resources closes the response. The body is read before the status check so
            // that it can be quoted in the error.
            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = null;
                if (response.body() != null) {
                    responseBody = response.body().string();
                }

                // Any non-2xx status fails the future with an IOException; for example, a 401
                // gives "Unexpected code 401 - Body: " followed by the server's reply.
                if (!response.isSuccessful()) {
                    System.err.println("AccessibilityChecker: Unable to save results to Stark. HTTP Status: " + response.code() + ". Headers: " + response.headers());
                    future.completeExceptionally(new IOException("Unexpected code " + response.code() + " - Body: " + responseBody));
                } else {
                    System.out.println("AccessibilityChecker: Results successfully sent to Stark.");
                    future.complete(null);
                }
            } catch (IOException e) {
                System.err.println("AccessibilityChecker: IOException during Stark SaaS POST: " + e.getMessage());
                future.completeExceptionally(e);
            } catch (Exception e) {
                System.err.println("AccessibilityChecker: Unexpected exception during Stark SaaS POST: " + e.getMessage());
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
