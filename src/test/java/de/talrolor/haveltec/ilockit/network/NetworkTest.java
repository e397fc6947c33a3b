package de.talrolor.haveltec.ilockit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.DownloadHelper;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllCacheAndStartUploadWoker;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import standin.server.StandInServer;

/** The account and GPS-lock jobs of network/ against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    public static final String MAIL = "rider@example.org";
    public static final String PASSWORD = "ride-2-work";
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void signInWithTheFirebaseTokenStoresTheSessionAndTheAccountsLock() throws Exception {
        StandInServer server = app.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        try (ActivityController<SignInSignUpActivity> screen = signInScreen(PASSWORD)) {
            Activity activity = screen.get();
            app.waitUntil("home after sign-in", activity::isFinishing);
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, prefs.load("FIREBASE_TOKEN", ""));
        assertTrue(server.getFirebaseTokens(MAIL).contains(token));
        assertTrue(StartApplication.getCookie().startsWith("session="));
        assertEquals(StartApplication.getCookie(), prefs.load("COOKIE", null));
        assertFalse(prefs.load("TOKEN", "").isEmpty());

        Lock lock = StartApplication.getLock();
        assertEquals("1001", lock.getLockId());
        assertEquals("Blue bike", lock.getNickName());
        assertEquals("C0:FF:EE:00:00:05", lock.getMacAddress());
        assertEquals(5, Base64.decode(lock.getAuthId(), Base64.DEFAULT)[0]);
        assertEquals("DjYdctwArxoBAkOCHObOQeN5zFUu82LZ6EwojSunHvA=", Base64.encodeToString(lock.getLongTermKey(), Base64.NO_WRAP));
        assertTrue(prefs.load("GPS Lock_DEVICE_LINKED", false));
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        app.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        try (ActivityController<SignInSignUpActivity> screen = signInScreen("not-my-password")) {
            app.waitUntil("the error toast", () -> ShadowToast.getLatestToast() != null);
            TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text);
            assertEquals("The e-mail address or the password is wrong.", text.getText().toString());
            assertFalse(screen.get().isFinishing());
            assertEquals("", SharedPreferencesManager.getInstance().load("TOKEN", ""));
        }
    }

    @Test
    public void startWithAStoredCookieRenewsTheExpiredSessionAndSendsTheLabels() {
        StandInServer server = signIn(app);
        Lock lock = gpsLock("GPS Lock", "C0:FF:EE:00:00:05", 5);
        lock.setLockId("1001");
        lock.setNickName("Green bike");
        addLock(app, lock);
        server.endSessions();
        SharedPreferencesManager.getInstance().save("IS_LABEL_MIGRATION_DONE", false);

        // The app's next start, with the cookie of the session that has ended stored.
        RuntimeEnvironment.getApplication().onCreate();
        Thread.setDefaultUncaughtExceptionHandler(null);

        app.waitUntil("the label on the server", () -> "Green bike".equals(label(server, 1001)));
        assertTrue(SharedPreferencesManager.getInstance().load("IS_LABEL_MIGRATION_DONE", false));
    }

    @Test
    public void networkWorkerLinksTheLockWhichTheDeviceListHoldsUntilUnlinked() throws Exception {
        StandInServer server = signIn(app);
        Lock lock = addLock(app, gpsLock("Garage Lock", "C0:FF:EE:00:00:09", 12));
        StartApplication.setLock(lock);

        OneTimeWorkRequest link = OneTimeWorkRequest.from(NetworkWorker.class);
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        workManager.enqueue(link);
        app.waitUntil("the link", () -> state(workManager, link).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(workManager, link));
        assertTrue(SharedPreferencesManager.getInstance().load("Garage Lock_DEVICE_LINKED", false));
        String id = StartApplication.getLock().getLockId();

        JSONObject own = device(devices(), id).getJSONObject("attributes").getJSONObject("7");
        assertEquals("12", own.getString("authId"));
        assertEquals(Base64.encodeToString(lock.getLongTermKey(), Base64.NO_WRAP), own.getString("ltk"));

        String[] unlinked = new String[1];
        UseCaseFactoryReset factoryReset = new UseCaseFactoryReset();
        factoryReset.registerListener(new UseCaseFactoryReset.Listener() {
            @Override
            public void onDeviceUnlink(String deviceUnlinked) {
                unlinked[0] = deviceUnlinked;
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                throw new AssertionError(error);
            }
        });
        factoryReset.unlinkDevice(id, 0);
        app.waitUntil("the unlink", () -> unlinked[0] != null);
        assertNull(device(devices(), id));
        assertNotNull(server.getDevice(Integer.parseInt(id)));
    }

    @Test
    public void cachedPositionsAreUploadedByTheWorkerAndShownInTheHistory() throws Exception {
        signIn(app);
        String time = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        inBackground(() -> dao().insert(new Cache(0, "1001", 52.4111, 13.0611, time)));
        inBackground(() -> dao().insert(new Cache(0, "1001", 52.4122, 13.0622, time)));

        new DbGetAllCacheAndStartUploadWoker(cache -> assertEquals(2, cache.size())).execute();
        app.waitUntil("the upload", () -> inBackground(() -> dao().getCache().isEmpty()));

        JSONArray[] history = new JSONArray[1];
        UseCasePositions positions = new UseCasePositions();
        positions.registerListener(new UseCasePositions.Listener() {
            @Override
            public void onPositionsFetched(JSONArray response) {
                history[0] = response;
            }

            @Override
            public void onPositionUploaded() {
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                throw new AssertionError(error);
            }
        });
        positions.getPositions("1001", null, null);
        app.waitUntil("the history", () -> history[0] != null);
        int uploaded = 0;
        for (int i = 0; i < history[0].length(); i++) {
            JSONObject position = history[0].getJSONObject(i);
            if (position.getString("protocol").equals("app") && position.getDouble("latitude") > 52.411) {
                assertTrue(position.getJSONObject("attributes").has("sat"));
                uploaded++;
            }
        }
        assertEquals(2, uploaded);
    }

    @Test
    public void firmwareListNamesTheZipThatDownloadHelperFetches() throws Exception {
        app.server();
        JSONObject[] catalogue = new JSONObject[1];
        UseCaseFirmwareVersions versions = new UseCaseFirmwareVersions();
        versions.registerListener(new UseCaseFirmwareVersions.Listener() {
            @Override
            public void onFirmwareVersionFetched(JSONObject response, FirmwareVersionOptions option) {
                assertEquals(FirmwareVersionOptions.GPS, option);
                catalogue[0] = response;
            }

            @Override
            public void onFirmwareVersionError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        versions.getFirmwareVersion(FirmwareVersionOptions.GPS);
        app.waitUntil("the firmware list", () -> catalogue[0] != null);
        JSONObject gps = catalogue[0].getJSONObject("ilockit").getJSONObject("gps");

        byte[][] zip = new byte[1][];
        VolleyRequestQueue.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(new DownloadHelper(Request.Method.GET,
                gps.getString("download_url"), error -> {
                    throw new AssertionError(error);
                }, bytes -> zip[0] = bytes, null));
        app.waitUntil("the download", () -> zip[0] != null);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip[0]))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null && !entry.getName().equals("manifest.json")) {
                // the manifest names the version
            }
            assertNotNull(entry);
            JSONObject manifest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(gps.getInt("firmware_version"), manifest.getInt("firmware_version"));
        }
    }

    @Test
    public void liveTrackingClientHearsTheLocksNewPosition() throws Exception {
        StandInServer server = signIn(app);
        List<LiveTrackingData> heard = new CopyOnWriteArrayList<>();
        List<Boolean> online = new CopyOnWriteArrayList<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", SharedPreferencesManager.getInstance().load("COOKIE", null));
        LiveTrackingClient client = new LiveTrackingClient(URI.create("wss://tracking.example/api/socket"), headers, "1001");
        client.registerListener(new LiveTrackingClient.Listener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onLocationChanged(LiveTrackingData liveTrackingData) {
                heard.add(liveTrackingData);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onDeviceStateChanged(boolean isOnline) {
                online.add(isOnline);
            }
        });
        assertTrue(client.connectBlocking());
        app.waitUntil("the latest position", () -> heard.size() == 1);
        server.reportPosition(1001, 52.5163, 13.3777, 12);
        app.waitUntil("the new position", () -> heard.size() == 2);
        client.close();

        assertEquals(52.5163, heard.get(1).getLatitude(), 1e-9);
        assertEquals(13.3777, heard.get(1).getLongitude(), 1e-9);
        assertEquals(12, heard.get(1).getSatellite());
        assertEquals(LiveTrackingData.Protocol.TOPIN, heard.get(1).getProtocol());
        assertEquals(List.of(true), online);
    }

    private ActivityController<SignInSignUpActivity> signInScreen(String password) {
        ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup();
        app.idle();
        Activity activity = screen.get();
        ((EditText) activity.findViewById(R.id.fragment_sign_in_mail_et)).setText(MAIL);
        ((EditText) activity.findViewById(R.id.fragment_sign_in_password_et)).setText(password);
        activity.findViewById(R.id.fragment_sign_in_btn).performClick();
        return screen;
    }

    /** Signs in through UseCaseAccount and keeps the token as the sign-in screen does. */
    public static StandInServer signIn(AppTestRule app) {
        StandInServer server = app.server();
        String[] answer = new String[1];
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String signInMessage) {
                answer[0] = signInMessage;
            }

            @Override
            public void onSignOut(String signOutMessage) {
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase request, int errorTries) {
                throw new AssertionError(error);
            }
        });
        account.signIn(new User(MAIL, PASSWORD), "");
        app.waitUntil("sign-in", () -> answer[0] != null);
        try {
            SharedPreferencesManager.getInstance().save("TOKEN", new JSONObject(answer[0]).getString("token"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return server;
    }

    public static Lock gpsLock(String name, String mac, int authId) {
        Lock lock = new Lock(mac);
        lock.setName(name);
        lock.setNickName(name);
        lock.setGPS(true);
        lock.setNoBond(true);
        lock.setPersCode("012310");
        lock.setAuthId(Base64.encodeToString(new byte[]{(byte) authId}, Base64.DEFAULT));
        lock.setUniqueGPSId(Base64.encodeToString(mac.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        lock.setLongTermKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, (byte) authId});
        return lock;
    }

    /** The stored copy, with its database id. */
    public static Lock addLock(AppTestRule app, Lock lock) {
        Lock[] stored = new Lock[1];
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock added) {
                stored[0] = added;
            }

            @Override
            public void onCancelled() {
                throw new AssertionError("lock not added");
            }
        }).execute(lock);
        app.waitUntil("the stored lock", () -> stored[0] != null);
        return stored[0];
    }

    private JSONArray devices() {
        JSONArray[] devices = new JSONArray[1];
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDeviceLinked(JSONObject response) {
            }

            @Override
            public void onDevicesFetched(JSONArray response) {
                devices[0] = response;
            }

            @Override
            public void onDeviceFetched(JSONArray response) {
            }

            @Override
            public void onKeySync() {
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                throw new AssertionError(error);
            }
        });
        useCaseDevices.getDevices();
        app.waitUntil("the device list", () -> devices[0] != null);
        return devices[0];
    }

    private static JSONObject device(JSONArray devices, String id) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static String label(StandInServer server, int deviceId) {
        JsonObject own = server.getDevice(deviceId).getAsJsonObject("attributes").getAsJsonObject("7");
        return own.has("label") ? own.get("label").getAsString() : null;
    }

    private static WorkInfo.State state(WorkManager workManager, OneTimeWorkRequest request) {
        return inBackground(() -> workManager.getWorkInfoById(request.getId()).get().getState());
    }

    private static de.talrolor.haveltec.ilockit.storage.dao.CacheDao dao() {
        return LockDatabase.getInstance(RuntimeEnvironment.getApplication()).cacheDao();
    }

    /** Room refuses the main thread. */
    private static <T> T inBackground(Callable<T> work) {
        try {
            return BACKGROUND.submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
