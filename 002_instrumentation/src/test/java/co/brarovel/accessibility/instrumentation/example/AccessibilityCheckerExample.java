/*
 * Builds the same three-view screen as the other module's example: an unlabelled small
 * ImageButton, light grey text on white, and a labelled Button. It runs the instrumentation
 * checker with the key read from example.apiKey and blocks until the future completes. On success,
 * each mapped result is printed with its type, check class, category, short message and element
 * class. A refused or failed upload completes the future exceptionally, and the example prints the
 * reason instead of failing. A run that takes longer than 30 seconds ends with TimeoutException.
 */
package co.brarovel.accessibility.instrumentation.example;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.brarovel.accessibility.instrumentation.AccessibilityChecker;
import co.brarovel.accessibility.instrumentation.StarkAccessibilityCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Example, not a test: checks a small screen as an instrumentation test would and waits until the
 * report endpoint named by co.brarovel.accessibility.reportUrl took the results, sent with the key
 * in example.apiKey. Robolectric is its host; see the README for the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityCheckerExample {

    @Test
    public void checkScreen() throws InterruptedException, TimeoutException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The white background is what the faint text is measured against.
        root.setBackgroundColor(Color.WHITE);
        // No contentDescription, and smaller than 48dp.
        root.addView(new ImageButton(activity), new LinearLayout.LayoutParams(30, 30));
        TextView faint = new TextView(activity);
        faint.setText("Barely readable");
        // Very light grey on white, chosen to give the contrast check a finding.
        faint.setTextColor(Color.rgb(0xEE, 0xEE, 0xEE));
        root.addView(faint);
        Button ok = new Button(activity);
        ok.setText("Save changes");
        root.addView(ok);
        activity.setContentView(root);
        // Lets the posted layout run so the checks see real view bounds.
        ShadowLooper.idleMainLooper();

        try {
            // get() waits for both the checks and the upload, so unlike the background variant no
            // sleep is needed before the JVM exits.
            List<StarkAccessibilityCheckResult> results = new AccessibilityChecker(System.getProperty("example.apiKey"))
                    .runStandardChecks(root, "Example screen").get(30, TimeUnit.SECONDS);
            for (StarkAccessibilityCheckResult result : results) {
                System.out.println(result.getType() + " " + result.getCheckClass() + " (" + result.getCategory() + "): "
                        + result.getShortMessage() + " [" + result.getElementClassName() + "]");
            }
        } catch (ExecutionException e) {
            // getCause is the checker's exception; its own cause may be absent, and string
            // concatenation then prints null.
            System.out.println("The scan was not saved: " + e.getCause().getMessage()
                    + " (" + e.getCause().getCause() + ")");
        }
    }
}
