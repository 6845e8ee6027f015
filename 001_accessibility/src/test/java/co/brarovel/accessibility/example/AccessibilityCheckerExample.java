/*
 * Builds a small vertical screen with an unlabelled 30 by 30 ImageButton, light grey text on a
 * white background and a labelled Button. It then runs AccessibilityChecker on it, passing the key
 * read from example.apiKey, and prints every result as its type, check name and short message. The
 * printing depends on each result being an AccessibilityHierarchyCheckResult, because that type
 * provides the localised short message. The final sleep keeps the JVM alive while the upload that
 * runStandardChecks started in the background finishes.
 */
package co.brarovel.accessibility.example;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.brarovel.accessibility.AccessibilityChecker;

import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckResult;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;

/**
 * Example, not a test: checks a small screen as an app would and lets the background upload reach
 * the report endpoint named by co.brarovel.accessibility.reportUrl, with the key in example.apiKey.
 * Robolectric is its host; see the README for the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityCheckerExample {

    @Test
    public void checkScreen() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The white background gives the contrast check a known colour to compare the faint text
        // against.
        root.setBackgroundColor(Color.WHITE);
        // No contentDescription, and smaller than 48dp.
        root.addView(new ImageButton(activity), new LinearLayout.LayoutParams(30, 30));
        TextView faint = new TextView(activity);
        faint.setText("Barely readable");
        // Very light grey on the white background, so the text contrast check has something to
        // report.
        faint.setTextColor(Color.rgb(0xEE, 0xEE, 0xEE));
        root.addView(faint);
        Button ok = new Button(activity);
        ok.setText("Save changes");
        root.addView(ok);
        activity.setContentView(root);
        // Lets the posted layout run so every view has real bounds before the checks measure them.
        ShadowLooper.idleMainLooper();

        // When example.apiKey is unset, System.getProperty gives null, and that null is what the
        // checker receives as its key.
        List<AccessibilityCheckResult> results = new AccessibilityChecker(System.getProperty("example.apiKey"))
                .runStandardChecks(root, "Example screen");
        for (AccessibilityCheckResult result : results) {
            // getShortMessage takes the locale for its wording; the cast gives access to it from
            // the general result type.
            System.out.println(result.getType() + " " + result.getSourceCheckClass().getSimpleName() + ": "
                    + ((AccessibilityHierarchyCheckResult) result).getShortMessage(Locale.getDefault()));
        }
        // The upload runs in the background; give it time to reach the endpoint.
        Thread.sleep(5000);
    }
}
