/*
 * Runs the packaged lint checks for text entry through lint() and layout(): the input type of
 * EditText fields, how text fields are labelled, and whether labels stay visible. Findings are
 * expected only in bad.xml, sorted by id, path and line, with the n-th given line reported as line
 * n+1.
 */
package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Text entry: input types, text field labels and the visibility of labels. */
class InputDetectorsTest {

    @Test
    fun editTextWithoutInputType() {
        // An EditText without inputType is flagged; naming any type, such as text, clears it.
        assertEquals(
            listOf("MissingInputType res/layout/bad.xml:2"),
            lint("MissingInputType",
                "res/layout/bad.xml" to layout("<EditText/>"),
                "res/layout/good.xml" to layout("<EditText android:inputType=\"text\"/>"))
        )
    }

    @Test
    fun textFieldLabels() {
        assertEquals(
            listOf(
                "EmailFieldMissingContext res/layout/bad.xml:9",
                "NumberFieldMissingContext res/layout/bad.xml:10",
                "PasswordFieldVisibleLabel res/layout/bad.xml:8",
                "TextFieldLabelNotVisible res/layout/bad.xml:4",
                "TextFieldMissingVisibleLabelAssociation res/layout/bad.xml:2",
                "TextFieldMissingVisibleLabelAssociation res/layout/bad.xml:8",
                "TextFieldMissingVisibleLabelAssociation res/layout/bad.xml:9",
                "TextInputLayoutMissingHint res/layout/bad.xml:6",
            ),
            lint("TextFieldLabelNotVisible,TextFieldMissingVisibleLabelAssociation,TextInputLayoutMissingHint," +
                "PasswordFieldVisibleLabel,EmailFieldMissingContext,NumberFieldMissingContext",
                "res/layout/bad.xml" to layout(
                    "<EditText android:hint=\"Name\"/>",
                    "<TextView android:labelFor=\"@+id/pin\" android:text=\"PIN\" android:visibility=\"gone\"/>",
                    "<EditText android:id=\"@+id/pin\"/>",
                    "<com.google.android.material.textfield.TextInputLayout>",
                    "<EditText/>",
                    "</com.google.android.material.textfield.TextInputLayout>",
                    "<EditText android:inputType=\"textPassword\" android:hint=\"Password\"/>",
                    "<EditText android:id=\"@+id/mail\" android:inputType=\"textEmailAddress\" android:contentDescription=\"Mail\"/>",
                    "<EditText android:inputType=\"number\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:labelFor=\"@id/email\" android:text=\"Email address\"/>",
                    "<EditText android:id=\"@+id/email\" android:inputType=\"textEmailAddress\"/>",
                    "<TextView android:labelFor=\"@id/qty\" android:text=\"Quantity\"/>",
                    "<EditText android:id=\"@+id/qty\" android:inputType=\"number\"/>",
                    "<com.google.android.material.textfield.TextInputLayout android:hint=\"Password\">",
                    "<EditText android:inputType=\"textPassword\" android:hint=\"Password\"/>",
                    "</com.google.android.material.textfield.TextInputLayout>"))
        )
    }

    @Test
    fun labelsMustStayVisible() {
        // Gone, alpha 0.05, a fully transparent text colour and 0dp width each hide the label.
        // alpha 0.5 passes, so the limit lies between those two values. A gone TextView without
        // text is not a label. 0dp width passes once constraints on both axes give it a size.
        assertEquals(
            listOf(
                "LabelNotVisible res/layout/bad.xml:2",
                "LabelNotVisible res/layout/bad.xml:3",
                "LabelNotVisible res/layout/bad.xml:4",
                "LabelNotVisible res/layout/bad.xml:5",
            ),
            lint("LabelNotVisible",
                "res/layout/bad.xml" to layout(
                    "<TextView android:text=\"Name\" android:visibility=\"gone\"/>",
                    "<TextView android:text=\"Name\" android:alpha=\"0.05\"/>",
                    "<TextView android:text=\"Name\" android:textColor=\"#00000000\"/>",
                    "<TextView android:text=\"Name\" android:layout_width=\"0dp\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:text=\"Name\" android:alpha=\"0.5\"/>",
                    "<TextView android:visibility=\"gone\"/>",
                    "<TextView android:text=\"Name\" android:layout_width=\"0dp\" app:layout_constraintStart_toStartOf=\"parent\" " +
                        "app:layout_constraintTop_toTopOf=\"parent\"/>"))
        )
    }
}
