/*
 * Checks that SettingsActivity starts with Hindi checked when nothing is stored, saves mode and
 * language to Prefs as soon as a radio button is clicked, and that a freshly built
 * SettingsActivity reads both back into its checked buttons.
 */
package com.mellatix.audiotxtlog;

import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void chosenModeAndLanguageAreStoredAndShownAgain() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Empty prefs give the "hi" default.
        assertTrue(((RadioButton) s.findViewById(R.id.langHi)).isChecked());
        s.findViewById(R.id.modeOffline).performClick();
        s.findViewById(R.id.langGu).performClick();
        Prefs prefs = new Prefs(app);
        assertEquals("offline", prefs.getMode());
        assertEquals("gu", prefs.getLanguage());

        // A new instance must take its checks from Prefs, not from the previous activity.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.modeOffline)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.langGu)).isChecked());
    }
}
