/*
 * Starts AddServerActivity under Robolectric and checks that ids from R.java resolve to the right
 * resources in a real activity. It checks the view, the theme attribute and the layout's entry
 * name.
 */
package com.belvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;

import com.belvivan.activity.AddServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The linked resources keep R.java's ids: a layout inflated by its id in an app activity, its theme attribute resolved. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void inflatesLayoutByCommittedIdWithThemeAttributes() {
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        View main = activity.findViewById(R.id.main);
        assertNotNull(main);
        TypedValue themeBackground = new TypedValue();
        // resolveAttribute returns false when the theme lacks ns_bg, so the test fails here before
        // any colour is compared.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.ns_bg, themeBackground, true));
        // The cast expects the main view's background to be a plain ColorDrawable; any other
        // drawable makes the test fail with a ClassCastException.
        assertEquals(themeBackground.data, ((ColorDrawable) main.getBackground()).getColor());
        assertEquals("activity_add_server", activity.getResources().getResourceEntryName(R.layout.activity_add_server));
    }
}
