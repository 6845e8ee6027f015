package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Checks on Kotlin and Java sources, resolved against android-all. */
class SourceDetectorsTest {

    @Test
    fun pageTitlesAreMeaningful() {
        // 'Main' and the empty string are both reported, while 'Order history' passes. The Kotlin
        // call sits in onCreate and the Java call in an ordinary method, so where the call is made
        // does not matter.
        assertEquals(
            listOf(
                "PageMissingMeaningfulTitle src/com/example/Bad.java:7",
                "PageMissingMeaningfulTitle src/com/example/Bad.kt:8",
            ),
            lint("PageMissingMeaningfulTitle",
                "src/com/example/Bad.kt" to """
                    package com.example

                    import android.app.Activity
                    import android.os.Bundle

                    class Bad : Activity() {
                        override fun onCreate(savedInstanceState: Bundle?) {
                            setTitle("Main")
                        }
                    }""",
                "src/com/example/Bad.java" to """
                    package com.example;

                    import android.app.Activity;

                    public class Bad extends Activity {
                        void name() {
                            setTitle("");
                        }
                    }""",
                "src/com/example/Good.kt" to """
                    package com.example

                    import android.app.Activity

                    class Good : Activity() {
                        fun name() {
                            setTitle("Order history")
                        }
                    }""")
        )
    }

    @Test
    fun alertDialogsHaveTitleAndMessage() {
        assertEquals(
            listOf(
                "MissingAlertTitleOrDescription src/com/example/Alerts.java:16",
                "MissingAlertTitleOrDescription src/com/example/Alerts.kt:17",
                "MissingAlertTitleOrDescription src/com/example/Alerts.kt:21",
            ),
            lint("MissingAlertTitleOrDescription",
                // The second block makes the builder again under the same name, with nothing set.
                "src/com/example/Alerts.kt" to """
                    package com.example

                    import android.app.Activity
                    import android.app.AlertDialog

                    class Alerts : Activity() {
                        fun twice() {
                            run {
                                val b = AlertDialog.Builder(this)
                                b.setTitle("Delete")
                                b.setMessage("Delete this item?")
                                b.show()
                            }
                            run {
                                val b = AlertDialog.Builder(this)
                                b.setMessage("Saved")
                                b.show()
                            }
                        }
                        fun chained() {
                            AlertDialog.Builder(this).setTitle("Saved").show()
                        }
                    }""",
                // What first() records must not count for second().
                "src/com/example/Alerts.java" to """
                    package com.example;

                    import android.app.Activity;
                    import android.app.AlertDialog;

                    public class Alerts extends Activity {
                        void first() {
                            AlertDialog.Builder b = new AlertDialog.Builder(this);
                            b.setTitle("Delete");
                            b.setMessage("Delete this item?");
                            b.show();
                        }

                        void second() {
                            AlertDialog.Builder b = new AlertDialog.Builder(this);
                            b.show();
                        }
                    }""")
        )
    }
}
