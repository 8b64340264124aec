/*
 * Robolectric checks of two custom controls: a RecyclerView grid whose layout manager changes its
 * column count to suit the measured width, and a checkbox preference row whose title must wrap.
 * Each test builds a bare Activity and attaches the control by hand. Layout only happens when the
 * main looper is idled, because Robolectric runs no frames on its own.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void theGridFitsItsColumnsToItsWidthAfterTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        activity.setContentView(grid);
        // Before any layout pass, the manager still reports the count passed to its constructor.
        assertEquals(2, layout.getSpanCount());

        // Idling the main looper runs the pending measure and layout that fit the columns.
        shadowOf(getMainLooper()).idle();
        // 800 pixels in cells nearest the 180 of two columns in the 360 reference width
        assertEquals(800, grid.getWidth());
        assertEquals(4, layout.getSpanCount());

        // Attached again (as on rotation), it fits from the given count, not the fitted one
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(grid);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, layout.getSpanCount());
    }

    @Test
    public void aLongCheckboxTitleWrapsOverSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A title far too long for one line of a settings screen").build());
        FrameLayout parent = new FrameLayout(activity);
        // The row is inflated the way the preference library does it, with its widget layout
        // placed in the android widget_frame. Binding then finds the same views as on a real
        // settings screen.
        View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), parent, false);
        LayoutInflater.from(activity).inflate(preference.getWidgetLayoutResource(), (ViewGroup) row.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        TextView title = row.findViewById(android.R.id.title);
        assertEquals("A title far too long for one line of a settings screen", title.getText().toString());
        // Any limit above one line passes, so the test does not fix an exact count.
        assertTrue(title.getMaxLines() > 1);
    }
}
