/*
 * Tests of the main screen and navigation: the start state, pressing the navigation icon twice to
 * exit, the main menu's single entry while disconnected, and the toolbar menu moving among four
 * screens once connected. Each test starts its own activity through App, and tearDown resets MyBle
 * afterwards.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final App app = new App();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void startShowsUserVersionAndHidesFloatingButton() {
        app.start();
        // Pins the test run to API level 35; the assertion fails if the configured SDK level
        // changes.
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals(R.id.MainFragment, app.destination());
        assertEquals("v1.2 b2023/04/26(C)", ((TextView) app.view(R.id.tv_ver)).getText().toString());
        assertEquals(View.INVISIBLE, app.view(R.id.floatingButton).getVisibility());
    }

    @Test
    public void navigationIconPressedTwiceExits() {
        app.start();
        app.clickNav();
        // The first press only shows the press-again toast and leaves the activity running; the
        // second finishes it.
        assertEquals(app.activity.getString(R.string.txt_press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        app.clickNav();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void heatingSystemWhileDisconnectedOpensScanScreen() {
        app.start();
        ListView menu = app.mainMenu();
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(app.activity.getString(R.string.action_hating_system),
                ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        app.idle();
        assertEquals(R.id.ScanFragment, app.destination());
    }

    @Test
    public void toolbarMenuMovesBetweenTheFourScreensAndNavigationIconGoesBack() {
        app.start();
        app.connect(0);
        // Each row pairs a destination id with the toolbar menu item that opens it.
        int[][] screens = {
                {R.id.RtlDataFragment, R.id.action_rtldata},
                {R.id.RtlViewAAFragment, R.id.action_rtlViewAA},
                {R.id.RtlViewBBFragment, R.id.action_rtlViewBB},
                {R.id.SettingFragment, R.id.action_settings}};
        for (int[] from : screens) {
            // Reaches each start screen by its menu item unless already there; after connect that
            // is the data screen.
            if (app.destination() != from[0]) app.menu(from[1]);
            for (int[] to : screens) {
                app.menu(to[1]);
                assertEquals(to[0], app.destination());
                // Choosing the current screen keeps it, so going back is checked only for a real
                // move, and each back must land on from before the next target is tried.
                if (to != from) {
                    app.clickNav();
                    assertEquals(from[0], app.destination());
                }
            }
        }
    }
}
