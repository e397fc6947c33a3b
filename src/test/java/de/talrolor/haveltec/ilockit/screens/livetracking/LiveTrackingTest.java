package de.talrolor.haveltec.ilockit.screens.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.lock.StandInLock;

/**
 * Live tracking of the stand-in server's GPS lock 1001, started as a push message starts it (the
 * GPS subscription, which the drawer asks for, is not sold by the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {

    private static final String DEVICE = "1001";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private final AtomicInteger rssiReads = new AtomicInteger();
    /** The seed's lock 1001 ("GPS Lock"), counting the phone's requests (each reads its signal). */
    private final StandInLock standIn = new StandInLock(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:05", "GPS Lock") {
        @Override
        public int getRssi() {
            rssiReads.incrementAndGet();
            return super.getRssi();
        }
    };

    @Test
    public void showsTheServersHistoryOnTheMapAndInTheList() {
        try (ActivityController<HomeActivity> home = signIn(); ActivityController<LiveTrackingActivity> tracking = track()) {
            // without a filter: the newest run of lock fixes, up to the phone's fix before them
            List<JsonObject> lockRun = positions().subList(0, 3);
            app.waitUntil("the history", () -> itemCount(tracking) == 4);
            assertEquals(times(lockRun), rows(tracking));
            assertEquals(context.getString(R.string.accuracy_high), text(row(tracking, 1), R.id.live_tracking_list_sub_accuracy_tv));

            GoogleMap map = map(tracking);
            assertEquals(3, map.getMarkers().size());
            assertEquals(where(lockRun.get(0)), where(map.getMarkers().get(0).getPosition()));
            assertEquals(5, map.getCircles().get(0).getRadius(), 0);
            assertEquals(3, map.getPolylines().get(0).getPoints().size());
            assertEquals(context.getString(R.string.gps_online), text(tracking.get().getWindow().getDecorView(), R.id.activity_live_tracking_device_state_tv));

            // a row tapped: its fix with its accuracy circle, close up
            row(tracking, 2).findViewById(R.id.live_tracking_list_sub_stroke_view).performClick();
            app.idle();
            assertEquals(where(lockRun.get(1)), where(map.getCircles().get(0).getCenter()));
            assertEquals(15, map.getCircles().get(0).getRadius(), 0);
            assertEquals(20, map.getCameraPosition().zoom, 0);
        }
    }

    /** Where the paired lock is closed, the phone's position goes to the server: the newest fix, shown alone. */
    @Test
    public void thePhonesPositionWhereTheLockIsClosedIsTheNewestFix() {
        AppFixture.phoneAt(52.405, 13.05);
        pairedBefore();
        try (ActivityController<HomeActivity> home = signIn()) {
            app.waitUntil("the control shown", () -> AppFixture.visible(home.get(), R.id.home_activity_lock_controll_btn));
            AppFixture.click(app, home.get(), R.id.home_activity_lock_controll_btn);
            app.waitUntil("the phone's position on the server", () -> where(positions().get(0)).equals("52.405,13.05"));
            try (ActivityController<LiveTrackingActivity> tracking = track()) {
                app.waitUntil("the history", () -> itemCount(tracking) == 2);
                assertEquals(times(positions()).subList(0, 1), rows(tracking));
            }
        }
    }

    @Test
    public void aPositionPushedOverTheWebSocketIsAddedLive() {
        try (ActivityController<HomeActivity> home = signIn()) {
            // The phone's own fix, a minute old, is the newest, so the history shows it alone and
            // the live lock fix starts the route.
            uploadPhoneFix(52.405, 13.05);
            try (ActivityController<LiveTrackingActivity> tracking = track()) {
                app.waitUntil("the history", () -> itemCount(tracking) == 2);

                // Sent on the open socket, or as the latest fix when the socket opens.
                app.server().reportPosition(Integer.parseInt(DEVICE), 52.41, 13.07, 9);
                GoogleMap map = map(tracking);
                app.waitUntil("the live fix", () -> itemCount(tracking) == 3 && !map.getMarkers().isEmpty()
                        && where(map.getMarkers().get(map.getMarkers().size() - 1).getPosition()).equals("52.41,13.07"));
                assertEquals(times(positions()).get(0), rows(tracking).get(0));
                List<LatLng> route = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
                assertEquals("52.41,13.07", where(route.get(route.size() - 1)));

                app.server().setStatus(Integer.parseInt(DEVICE), "offline");
                app.waitUntil("the lock offline", () -> text(tracking.get().getWindow().getDecorView(), R.id.activity_live_tracking_device_state_tv)
                        .equals(context.getString(R.string.gps_offline)));
            }
        }
    }

    @Test
    public void theFilterReloadsTheHistoryForTheChosenDays() {
        try (ActivityController<HomeActivity> home = signIn(); ActivityController<LiveTrackingActivity> tracking = track()) {
            app.waitUntil("the history", () -> itemCount(tracking) == 4);

            // a week back from midnight: every fix of the seed, the phone's too
            RecyclerView.Adapter<?> unfiltered = list(tracking).getAdapter();
            filter(tracking, 7);
            app.waitUntil("the week", () -> list(tracking).getAdapter() != unfiltered && itemCount(tracking) == 7);
            assertEquals(times(positions().subList(0, 3)), rows(tracking).subList(0, 3));
            assertEquals(6, map(tracking).getMarkers().size());

            // the dialog opens at the chosen days, and OK keeps them
            RecyclerView.Adapter<?> week = list(tracking).getAdapter();
            filter(tracking, -1);
            app.waitUntil("reloaded", () -> list(tracking).getAdapter() != week);
            assertEquals(7, itemCount(tracking));
        }
    }

    @Test
    public void closeLocationShowsTheLevelOfTheLocksSignal() {
        pairedBefore();
        standIn.setRssi(-70);
        try (ActivityController<HomeActivity> home = signIn()) {
            app.waitUntil("authenticated", NoBondManagerImpl.getInstance()::isAuthenticated);
            try (ActivityController<LiveTrackingActivity> tracking = track()) {
                tracking.get().findViewById(R.id.activity_live_tracking_close_location_iv).performClick();
                View dialog = dialog(tracking, "CLOSE_LOCATION");
                app.waitOnTimers("an average of five readings", () -> text(dialog, R.id.dialog_fragment_live_tracking_close_location_state_tv)
                        .equals(context.getString(R.string.strong_signal)));
                standIn.setRssi(-55);
                app.waitOnTimers("the lock closer", () -> text(dialog, R.id.dialog_fragment_live_tracking_close_location_state_tv)
                        .equals(context.getString(R.string.very_strong_signal)));

                // the lock out of range for a moment: back in range, the signal is read once a second
                standIn.setInRange(false);
                app.idleFor(1500);
                standIn.setInRange(true);
                app.waitUntil("reconnected", () -> StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                        && NoBondManagerImpl.getInstance().isAuthenticated());
                app.idleFor(1000);
                int readsBefore = rssiReads.get();
                app.idleFor(4000);
                assertTrue(rssiReads.get() - readsBefore <= 5);

                // the screen goes to the background: the dialog stops reading the signal
                tracking.pause().stop();
                app.idle();
                int reads = rssiReads.get();
                app.idleFor(3000);
                assertEquals(reads, rssiReads.get());

                // and back in the foreground, reads it again
                tracking.restart().resume();
                app.waitOnTimers("reading again", () -> rssiReads.get() > reads);
            }
        }
    }

    @Test
    public void signalSoundReachesThePairedLock() {
        standIn.firmwareVersion = 45;
        pairedBefore();
        try (ActivityController<HomeActivity> home = signIn()) {
            app.waitUntil("authenticated", NoBondManagerImpl.getInstance()::isAuthenticated);
            // The phone learns a lock's firmware when it sets the lock up; this one came from the server.
            StartApplication.getLock().setFirmwareVersion(standIn.firmwareVersion);
            try (ActivityController<LiveTrackingActivity> tracking = track()) {
                View icon = tracking.get().findViewById(R.id.activity_live_tracking_signal_sound_iv);
                assertEquals(View.VISIBLE, icon.getVisibility());
                icon.performClick();
                View dialog = dialog(tracking, "SIGNAL_SOUND_LOCATION");
                View start = dialog.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_start_btn);
                assertTrue(start.isEnabled());

                start.performClick();
                app.waitUntil("the lock beeps", () -> standIn.signalSounds == 1);

                // back from the background, the dialog still shows the lock going out of range
                tracking.pause().stop();
                tracking.restart().resume();
                standIn.setInRange(false);
                app.waitOnTimers("start disabled", () -> !start.isEnabled());
                assertEquals(context.getString(R.string.home_activity_not_connected),
                        text(dialog, R.id.dialog_fragment_live_tracking_signal_sound_device_connection_state_tv));
                dialog.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_close_btn).performClick();
                app.idle();
                assertTrue(NoBondManagerImpl.getInstance().getListeners().stream().noneMatch(l -> l instanceof LiveTrackingSignalSoundDialogFragment));
            }
        }
    }

    /** A fix of the phone's from a minute ago, as the app uploads its cached positions. */
    private void uploadPhoneFix(double latitude, double longitude) {
        UseCasePositions useCasePositions = new UseCasePositions();
        AtomicBoolean uploaded = new AtomicBoolean();
        useCasePositions.registerListener(new UseCasePositions.Listener() {
            @Override
            public void onPositionsFetched(JSONArray positions) {
            }

            @Override
            public void onPositionUploaded() {
                uploaded.set(true);
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
            }
        });
        try {
            useCasePositions.uploadPosition(List.of(new Cache(1, DEVICE, latitude, longitude, ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(1).toString())));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        app.waitUntil("the phone's fix uploaded", uploaded::get);
    }

    /**
     * Signs in on the sign-in screen, which stores the account's GPS lock as the current lock, and
     * goes on to the home screen, which connects to the lock when it is in range.
     */
    private ActivityController<HomeActivity> signIn() {
        return Robolectric.buildActivity(HomeActivity.class, AppFixture.signInOnScreen(app)).setup();
    }

    /**
     * The lock paired before with the account's phone, under the auth id and key the server keeps
     * for the user; the home screen connects and authenticates with them.
     */
    private void pairedBefore() {
        JsonObject key = app.server().getDevice(Integer.parseInt(DEVICE)).getAsJsonObject("attributes").getAsJsonObject("7");
        standIn.noBondSide.addPeer(key.get("authId").getAsInt(), Base64.getDecoder().decode(key.get("ltk").getAsString()));
        standIn.setInRange(true);
    }

    /** The screen as a push message opens it: the device and the start of its history. */
    private ActivityController<LiveTrackingActivity> track() {
        Intent push = new Intent(context, LiveTrackingActivity.class)
                .putExtra("deviceId", DEVICE)
                .putExtra("timestamp", ZonedDateTime.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")));
        return Robolectric.buildActivity(LiveTrackingActivity.class, push).setup();
    }

    /** Moves the dialog's bar to the days given (-1: leaves it) and presses OK. */
    private void filter(ActivityController<LiveTrackingActivity> tracking, int days) {
        tracking.get().findViewById(R.id.bottom_sheet_live_tracking_list_filter_tv).performClick();
        View dialog = dialog(tracking, "LIVE_TRACKING_FILTER");
        if (days >= 0) {
            ((SeekBar) dialog.findViewById(R.id.dialog_fragment_live_tracking_filter_sb)).setProgress(days);
        }
        dialog.findViewById(R.id.dialog_fragment_live_tracking_filter_ok_btn).performClick();
    }

    private View dialog(ActivityController<LiveTrackingActivity> tracking, String tag) {
        app.idle();
        return ((DialogFragment) tracking.get().getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    /** The server's fixes of the device, newest first. */
    private List<JsonObject> positions() {
        List<JsonObject> positions = new ArrayList<>();
        for (JsonElement position : app.server().getPositions(Integer.parseInt(DEVICE))) {
            positions.add(position.getAsJsonObject());
        }
        positions.sort((a, b) -> b.get("fixTime").getAsString().compareTo(a.get("fixTime").getAsString()));
        return positions;
    }

    /** Date and time of each fix as the list shows them, in the phone's zone. */
    private static List<String> times(List<JsonObject> positions) {
        List<String> times = new ArrayList<>();
        for (JsonObject position : positions) {
            LocalDateTime utc = LocalDateTime.parse(position.get("fixTime").getAsString().substring(0, 19));
            times.add(utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
        }
        return times;
    }

    private static String where(JsonObject position) {
        return position.get("latitude").getAsDouble() + "," + position.get("longitude").getAsDouble();
    }

    private static String where(LatLng position) {
        return position.latitude + "," + position.longitude;
    }

    private static RecyclerView list(ActivityController<LiveTrackingActivity> tracking) {
        return tracking.get().findViewById(R.id.activity_live_tracking_position_list_rv);
    }

    private static int itemCount(ActivityController<LiveTrackingActivity> tracking) {
        RecyclerView.Adapter<?> adapter = list(tracking).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The position rows shown under the list's header, as "date time". */
    private static List<String> rows(ActivityController<LiveTrackingActivity> tracking) {
        RecyclerView list = list(tracking);
        assertNull(list.getChildAt(0).findViewById(R.id.live_tracking_list_sub_date_tv));
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.live_tracking_list_sub_date_tv) + " " + text(list.getChildAt(i), R.id.live_tracking_list_sub_time_tv));
        }
        return rows;
    }

    private static View row(ActivityController<LiveTrackingActivity> tracking, int index) {
        return list(tracking).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private GoogleMap map(ActivityController<LiveTrackingActivity> tracking) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) tracking.get().findViewById(R.id.activity_live_tracking_map_mv)).getMapAsync(map::set);
        app.idle();
        return map.get();
    }

}
