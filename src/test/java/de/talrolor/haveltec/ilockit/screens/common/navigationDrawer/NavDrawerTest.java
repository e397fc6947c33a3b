/*
 * Robolectric tests of the drawer on HomeActivity, run with the h1200dp screen qualifier. Tests
 * put locks into the database with AppFixture.store or sign in with AppFixture.signInOnScreen,
 * then build Home. They press drawer rows by their shown text with tapRow and popup entries by
 * title with tapPopupItem. The two sign-out tests share signOut. It inserts a cached position
 * between sign-in and Home, signs out through the account popup, and checks that Home restarts
 * signed out. The tests then check what the server received and which locks are left.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.lock.StandInLock;

/** The drawer of every main screen: the locks, the menu and the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NavDrawerTest {

    /**
     * Two addresses let a test tell the current lock from the other one.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String OTHER_MAC = "C0:FF:EE:00:00:02";

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void tappingAnotherLockMakesItTheCurrentLock() {
        // Only the lock at OTHER_MAC carries the nickname Second bike, which tapRow searches for.
        // The lock at MAC has none.
        int other = AppFixture.store(app, lock(OTHER_MAC, "Second bike")).getId();
        AppFixture.store(app, lock(MAC, null));
        // The StandInLock at OTHER_MAC is put in range so the app can connect once that lock
        // becomes current.
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, OTHER_MAC);
        standIn.setInRange(true);
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            tapRow(home.get(), "Second bike");
            // Switching locks is asynchronous, so the test polls until the current lock's id
            // equals the stored id.
            app.waitUntil("the other lock current", () -> StartApplication.getLock().getId() == other);
            assertEquals(OTHER_MAC, SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", ""));
            // The connection and the settings row stored for the other lock's id must both exist
            // before Home's name label is checked.
            app.waitUntil("the other lock connected and its settings stored", () -> standIn.isConnected()
                    && AppFixture.query(db -> db.settingsDao().getSettingsForForeignId(other)) != null);
            assertEquals("Second bike", ((TextView) home.get().findViewById(R.id.home_activity_lock_name_tv)).getText().toString());
        }
    }

    @Test
    public void liveTrackingOpensInfoWhileTheLicenceIsNotValid() {
        // the server grants no subscription
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppFixture.signInOnScreen(app)).setup()) {
            // With no valid licence, the live-tracking entry opens AboutActivity and Home
            // finishes.
            tapRow(home.get(), home.get().getString(R.string.activity_live_tracking));
            assertEquals(AboutActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.get().isFinishing());
        }
    }

    @Test
    public void signingOutUploadsTheCachedPositionsAndRemovesTheGpsLocksAndTheToken() {
        // The lock stored before sign-in must outlive sign-out and become the current lock again.
        int plain = AppFixture.store(app, lock(MAC, null)).getId();
        // A cached position for device 1001, three minutes old, which sign-out must upload before
        // it removes the account's locks.
        signOut(new Cache(0, "1001", 52.4111, 13.0611, minutesAgo(3)));
        // The upload is found by the latitude text in the server's position list for device 1001.
        app.waitUntil("the position uploaded", () -> app.server().getPositions(1001).toString().contains("52.4111"));
        app.waitUntil("the cache emptied", () -> AppFixture.query(db -> db.cacheDao().getCache()).isEmpty());
        // Only the locally stored lock is left after sign-out.
        List<Lock> locks = AppFixture.query(db -> db.lockDao().getAllLocks());
        assertEquals(1, locks.size());
        assertEquals(plain, locks.get(0).getId());
        assertEquals(plain, StartApplication.getLock().getId());
    }

    @Test
    public void aFailedUploadStillSignsOut() {
        // a lock the account does not hold: the server refuses the upload
        signOut(new Cache(0, "2002", 52.4111, 13.0611, minutesAgo(3)));
        // The refused upload does not stop sign-out. With no lock stored beforehand, no lock is
        // left.
        assertTrue(AppFixture.query(db -> db.lockDao().getAllLocks()).isEmpty());
    }

    /** Signs in, caches the position and signs out from the drawer of Home. */
    private void signOut(Cache cached) {
        // Sign-in yields the intent Home is built with. The cache row goes in after sign-in and
        // before Home exists, so sign-out finds it.
        Intent afterSignIn = AppFixture.signInOnScreen(app);
        AppFixture.query(db -> db.cacheDao().insert(cached));
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, afterSignIn).setup()) {
            // The account entry opens a popup menu, which tapPopupItem then searches.
            home.get().findViewById(R.id.navigation_drawer_account).performClick();
            tapPopupItem(home.get().getString(R.string.pop_up_menu_account_sign_out));
            // Sign-out is complete when Home starts itself anew.
            app.waitUntil("Home opened anew", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
            assertEquals("", SharedPreferencesManager.getInstance().load("TOKEN", ""));
            // After sign-out, the account entry shows the sign-in label again.
            assertEquals(home.get().getString(R.string.navigation_drawer_sign_in_amp_sign_up),
                    ((TextView) home.get().findViewById(R.id.navigation_drawer_account)).getText().toString());
        }
    }

    /**
     * UTC time with a literal Z and no fraction of a second. At 12:00:00 UTC, minutesAgo(3) ends
     * in T11:57:00Z.
     */
    private static String minutesAgo(int minutes) {
        return ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    private static Lock lock(String mac, String nickName) {
        // Fixed test values for a lock row. A null nickname leaves none set.
        Lock lock = new Lock(mac, "LOCK_ID", StandInLock.DEFAULT_NAME, "010203", "NULL", -1, 1, 0, 0,
                30, 2, false, false, false, true, true, false, false, null, "NULL", "NULL", "NULL");
        lock.setNickName(nickName);
        return lock;
    }

    /** Taps the drawer row (a lock or a menu entry) that shows this text. */
    private void tapRow(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.navigation_drawer_list_rv);
        // A RecyclerView's children are only the rows laid out, so the test waits until there are
        // some and searches only those.
        app.waitUntil("the drawer filled", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView lockName = row.findViewById(R.id.navigation_drawer_list_item_locks_name_tv);
            TextView entry = row.findViewById(R.id.navigation_drawer_list_item_subtext_tv);
            // A row is either a lock row or a menu row. findViewById gives null for the other
            // kind's text view, and each kind has its own click target.
            if (lockName != null && lockName.getText().toString().equals(text)) {
                row.findViewById(R.id.navigation_drawer_list_item_locks_name_view).performClick();
                return;
            } else if (entry != null && entry.getText().toString().equals(text)) {
                row.findViewById(R.id.navigation_drawer_list_item_subtext_view).performClick();
                return;
            }
        }
        // Reached only if no laid-out row shows the text.
        fail("no drawer row " + text);
    }

    /** Taps the entry of the popup menu that shows on the screen. */
    @SuppressWarnings("unchecked")
    private void tapPopupItem(String title) {
        // Lets the popup be posted before the windows are searched.
        app.idle();
        try {
            // A popup menu lives in its own window, outside the activity's view tree.
            // WindowManagerGlobal's private mViews list is therefore read by reflection to reach
            // every window root.
            Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = windows.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            // A copy of the list is walked, so a click that changes the windows cannot disturb the
            // iteration.
            for (View root : new ArrayList<>((List<View>) views.get(windows))) {
                ListView popup = listIn(root);
                // Only the first ListView found in each window is searched. Entries are matched by
                // their MenuItem title.
                for (int i = 0; popup != null && i < popup.getAdapter().getCount(); i++) {
                    if (((MenuItem) popup.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                        popup.performItemClick(null, i, i);
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        // Reached only if no window holds an entry with this title.
        fail("no popup entry " + title);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
