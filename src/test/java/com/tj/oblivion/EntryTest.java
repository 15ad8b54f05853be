/*
 * Drives plain NativeActivity instances to check that the application class, Entry, reacts to
 * their lifecycle. A resumed activity logs under the PanelRef tag. The toast comes only for an
 * activity that stays resumed, visible and focused, and no more than one toast is shown over the
 * whole sequence.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;

import android.app.NativeActivity;

import org.junit.Test;
import org.lorvolin.oblivion.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends AppHarness {
    @Test
    public void resumedNativeActivityGetsTheUpdateCheckAndOneToast() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        // Paused before the toast was due: none.
        ActivityController<NativeActivity> paused = Robolectric.buildActivity(NativeActivity.class);
        paused.resume().visible().windowFocusChanged(true);
        assertFalse(ShadowLog.getLogsForTag("PanelRef").isEmpty());
        paused.pause();
        // 7000 ms of looper time is past any delay, yet the paused activity gets no toast.
        advance(7000);
        assertEquals(0, ShadowToast.shownToastCount());
        // Replaced by a newer one: none for the older; the newer without focus gives up.
        ActivityController<NativeActivity> older = Robolectric.buildActivity(NativeActivity.class);
        older.resume().visible().windowFocusChanged(true);
        Robolectric.buildActivity(NativeActivity.class).resume();
        advance(7000);
        assertEquals(0, ShadowToast.shownToastCount());
        ActivityController<NativeActivity> shown = Robolectric.buildActivity(NativeActivity.class);
        shown.resume().visible().windowFocusChanged(true);
        // 700 ms is enough for the focused activity to show the toast.
        advance(700);
        assertEquals("SAMPLEHOST.EXAMPLE", ShadowToast.getTextOfLatestToast());
        // A second fully shown activity keeps the count at one.
        Robolectric.buildActivity(NativeActivity.class).resume().visible().windowFocusChanged(true);
        advance(7000);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
