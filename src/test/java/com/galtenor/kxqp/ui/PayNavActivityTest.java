/*
 * Each test opens PayNavActivity through the fixture's open with a calling screen's class name,
 * looks views up by resource name, and checks only what the screen shows or starts. The tests
 * cover the default prices and the start of billing setup, plan switching with the badge
 * animation, and where the back icon and Back key lead. No store data is added here, so the
 * default prices stay on screen.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen opens with its defaults, the plan labels pick a plan, Back leaves. */
@RunWith(RobolectricTestRunner.class)
public class PayNavActivityTest extends PayNavFixture {

    @Test
    public void opensWithDefaultsAndStartsBillingSetup() {
        // With no store answer yet, the screen shows its default prices and the yearly plan is
        // checked.
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);

        assertEquals("US$1.99 per month, billed yearly", ((TextView) view(activity, "annual_price")).getText().toString());
        assertEquals("US$3.99 per month", ((TextView) view(activity, "monthly_price")).getText().toString());
        assertTrue(((RadioButton) view(activity, "pay_nav_rb1")).isChecked());
        for (String art : new String[] {"pay_nav_back", "pay_checked", "pay_checked3", "anim_img"}) {
            assertNotNull(art, ((ImageView) view(activity, art)).getDrawable());
        }
        // One bound service connection shows that opening the screen started billing setup.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void planLabelsCheckTheirPlanAndMoveTheBadge() {
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);

        // Clicking the label, not the radio button, switches the plan; the badge animation's
        // interpolator tells which way it moved.
        view(activity, "pay_nav_month").performClick();
        assertTrue(((RadioButton) view(activity, "pay_nav_rb2")).isChecked());
        assertTrue(view(activity, "anim_img").getAnimation().getInterpolator() instanceof AnticipateInterpolator);

        view(activity, "pay_nav_year").performClick();
        assertTrue(((RadioButton) view(activity, "pay_nav_rb1")).isChecked());
        assertTrue(view(activity, "anim_img").getAnimation().getInterpolator() instanceof OvershootInterpolator);
    }

    @Test
    public void backIconStartsTheMainScreenAndMarksThePromotion() {
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);

        view(activity, "pay_nav_back").performClick();

        // The back icon starts the class that was passed to open, records "pronav" in the "hello"
        // preferences, and finishes the screen.
        assertEquals("com.galtenor.kxqp.ui.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs("hello").getBoolean("pronav", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyStartsOnlyTheStartOrMainScreen() {
        PayNavActivity activity = open("com.galtenor.kxqp.ui.StartActivity", 1, 2);
        // The key event goes straight to onKeyDown.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("com.galtenor.kxqp.ui.StartActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Cleared so the later "pronav" check reflects only the second screen.
        prefs("hello").edit().clear().commit();
        activity = open("com.galtenor.kxqp.ui.SettingsActivity", 1, 2);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // When opened from SettingsActivity, Back starts nothing and leaves "pronav" unset, but
        // still finishes the screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs("hello").getBoolean("pronav", false));
        assertTrue(activity.isFinishing());
    }
}
