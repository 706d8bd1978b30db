package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** Opening screens and reading what they show, for the screen tests. */
final class Screens {
    private Screens() {
    }

    /** Creates, starts and resumes the screen for the intent; it must still be open once the main looper is idle. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(type.getSimpleName() + " finished", activity.isFinishing());
        return activity;
    }

    /** The text view is shown with the text. */
    public static void assertShown(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertTrue(view.isShown());
        assertEquals(text, view.getText().toString());
    }

    /** The next activity the screen started is of the type. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The view of the list's item at the position, once laid out on a phone-sized screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
