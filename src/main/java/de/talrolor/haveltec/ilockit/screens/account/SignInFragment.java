/*
 * Runs the sign-in screen. It checks the entered mail and password, makes sure the Bluetooth
 * runtime permissions are held on Android 12 and later, fetches a Firebase instance token, and
 * then signs in through UseCaseAccount. After a successful sign-in it stores the returned user
 * data, fetches the account's devices through UseCaseDevices, merges them with the locally stored
 * GPS locks, writes them to the database, restarts the LE service with the selected lock and opens
 * HomeActivity. Sign-out clears the stored token, removes the GPS locks and reopens HomeActivity
 * with whatever lock is still stored. Errors from both use cases become toasts, and auth failures
 * may renew the session and repeat the request. The shared state is the view, the current
 * UseCaseAccount, the preferences singleton and the static user, lock and device held by
 * StartApplication.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllGPSLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllGPSLocksAfterSignOut;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the view and the result listener for UseCaseAccount. The
 * fields are only set in onCreateView, so every callback assumes that method has already run.
 */
public class SignInFragment extends Fragment implements SignInViewMvc.Listener, UseCaseAccount.Listener {

  private SignInViewMvc signInViewMvc;
  /**
   * Stays null until a Firebase token has been received. A new instance is created for each
   * sign-in attempt, and the device listener later uses it to sign out.
   */
  private UseCaseAccount useCaseAccount;

  private VolleyRequestQueue queue;
  private SharedPreferencesManager sharedPreferencesManager;

  private static final String LOG_TAG = SignInFragment.class.getName();

  //Activity Launcher for Bluetooth runtime permission
  private final ActivityResultLauncher<String[]> requestBluetoothPermissionsLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
          result -> {
            // The result maps each requested permission to whether it was granted, so
            // containsValue(false) is true as soon as any one was denied. When all are granted,
            // sign-in continues on the same path it takes when the permissions were already held.
            // The launcher is registered in a field initializer because AndroidX requires
            // registerForActivityResult to be called before the fragment is created.
            if (!result.containsValue(false)) {
              getFirebaseToken();
            } else {
              Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN denied by user!");
              showBTPermissionDeniedDialog();
            }
          });

  public SignInFragment() {}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The view is built here, so signInViewMvc is only usable after onCreateView. Registering the
    // fragment routes the sign-in, forgot-password and validation-mail clicks back to it.
    signInViewMvc = new SignInViewMvcImpl(LayoutInflater.from(getContext()), container);
    signInViewMvc.registerListener(this);
    queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    sharedPreferencesManager = SharedPreferencesManager.getInstance();

    return signInViewMvc.getRootView();
  }


  @Override
  public void onSignInClicked() {
    // The network check comes first, so an offline user only sees the connection toast and no
    // field errors. No request is started in that case.
    if (Utils.isNetworkAvailable(getContext())) {

      // The checks run in a fixed order: empty mail, empty password, mail format, password format.
      // Only the first failure is shown, so empty mail and empty password together report just
      // MAIL_EMPTY. When all checks pass on API 31 or higher, the token is only fetched if both
      // Bluetooth permissions are already granted. Otherwise the permission callback or the
      // rationale dialog takes over.
      if (signInViewMvc.isMailEmpty()) {
        // No email address
        signInViewMvc.showError(SignInSignUpErrors.MAIL_EMPTY);
      } else if (signInViewMvc.isPasswordEmpty()) {
        // No password set
        signInViewMvc.showError(SignInSignUpErrors.PASSWORD_EMPTY);
      } else if (!Validator.isEmailValid(signInViewMvc.getMail())) {
        // Email address not valid
        signInViewMvc.showError(SignInSignUpErrors.MAIL_NOT_VALID);
      } else if (!Validator.isPasswordValid(signInViewMvc.getPassword())) {
        // Password not valid
        signInViewMvc.showError(SignInSignUpErrors.PASSWORD_NOT_VALID);
      } else {
        //analyze runtime permission needed by build version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          //get or ask for bluetooth runtime permissions
          if (manageBluetoothScanConnectPermission(requestBluetoothPermissionsLauncher)) {
            //get firebase token and if token retrieval succeeds, do the signIn steps
            getFirebaseToken();
          }
        } else {
          //get firebase token and if token retrieval succeeds, do the signIn steps
          getFirebaseToken();
        }
      }
    } else {
      // The offline case shows only this short error toast. No progress indicator is started, so
      // none needs stopping.
      ToastHelper.makeToast(
          getActivity(),
          getString(R.string.no_network_connection),
          Toast.LENGTH_SHORT,
          R.layout.custom_toast_error,
          R.id.custom_toast_container);
    }
  }

  /**
   * Fetches firebase token.
   * Calls UseCaseAccount on success of token fetching.
   */
  private void getFirebaseToken() {
    // Fetching the token is asynchronous. Everything after it, including the sign-in request, runs
    // later in onComplete.
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
        @Override
        public void onComplete(@NonNull Task<InstanceIdResult> task) {
        // When the token fetch fails, the failure is only logged. No progress is shown and the
        // sign-in request is never sent.
        if (!task.isSuccessful()) {
        Log.w(LOG_TAG, "getInstanceId failed", task.getException());
        return;
        }

        // Get new Instance ID token
        String token = task.getResult().getToken();
        // The token is saved under FIREBASE_TOKEN and also passed directly to the sign-in request
        // below.
        sharedPreferencesManager.save("FIREBASE_TOKEN", token);
        Log.d(LOG_TAG, "onComplete: token received");

        // The progress indicator is stopped again in onError and onPause.
        signInViewMvc.startProgress();

        // Each successful token fetch creates a fresh use case and replaces the previous one.
        // Later sign-out calls therefore go through the most recent instance.
        useCaseAccount = new UseCaseAccount();
        // The mail and password are read from the view when the token arrives, not when the button
        // was pressed. Edits made in between are what gets sent.
        useCaseAccount.signIn(new User(signInViewMvc.getMail(), signInViewMvc.getPassword()), token);
        // Registers the fragment so that onSignIn, onSignOut and onError receive this request's
        // outcome.
        useCaseAccount.registerListener(SignInFragment.this);
        }
        });
  }

  /**
   * @param launcher is the launcher object to fire permission
   */
  private boolean manageBluetoothScanConnectPermission(ActivityResultLauncher launcher){

    // Returns true only when both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are already granted. The
    // other two branches return false and leave the next step to the dialog or to the launcher
    // callback.
    boolean permissionsGranted = false;
    if (ContextCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED
        &&
        ContextCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_SCAN)
            == PackageManager.PERMISSION_GRANTED
    ) {
      permissionsGranted = true;
    } else if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)
        || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
    ) {
      // The rationale branch is taken when the user has refused before. The explanation dialog is
      // shown instead of a new request, and sign-in stops here until the user presses the button
      // again.
      Log.d(LOG_TAG, "onSigninClicked: should show rational.");
      showBTPermissionDeniedDialog();
    } else {
      // You can directly ask for the permission.
      Log.d(LOG_TAG, "Request permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN!");
      // Requests every permission in Permissions.BLUETOOTH_RUNTIME_PERMISSIONS at once. The answer
      // arrives asynchronously in the launcher's callback, which then fetches the token or shows
      // the denial dialog.
      launcher.launch(Permissions.BLUETOOTH_RUNTIME_PERMISSIONS.toArray(new String[0]));

    }
    return permissionsGranted;
  }
  /**
   * Shows a custom alert dialog message for informing the user about the requirements for
   * app functionality for permission to allow this app
   */
  private void showBTPermissionDeniedDialog() {
    // The dialog has only a title, a message and an OK button; the remaining arguments are null or
    // empty. It is shown under the FRAGMENT_TAG_SIGN_IN tag.
    ShowDialogHelper.showDialog(
            AlertDialogFragment.newInstance(
                    getString(R.string.dialog_permission_bluetooth_denied_title),
                    getString(R.string.dialog_permission_bluetooth_denied_msg),
                    getString(R.string.sb_ok),
                    null,
                    null,
                    "",
                    null),
            getActivity(),
            "FRAGMENT_TAG_SIGN_IN");
  }

  @Override
  public void onPasswordForgotClicked() {
    // Opens the password reset dialog under its own tag. Sign-in state is not touched.
    ShowDialogHelper.showDialog(
        new ForgotPasswordDialogFragment(),
        getActivity(),
        "FORGOT_PASSWORD_TAG"
    );
  }

  @Override
  public void onRequestValidationMailClicked() {
    // Opens the dialog that requests a new validation mail. It is shown under its own tag and does
    // not touch sign-in state.
    ShowDialogHelper.showDialog(
        new RequestValidationMailDialogFragment(),
        getActivity(),
        "REQUEST_VALIDATION_MAIL_TAG"
    );
  }

  @Override
  public void onSignIn(String response) {

    Log.d(LOG_TAG, "onResponse: sign in response received");

    try {
      // The sign-in response is expected to be a JSON object with id, email and token.
      JSONObject jsonObject = new JSONObject(response);
      // The developer flag is not part of the response. It comes from the stored DEV_USER
      // preference and defaults to false.
      User user = new User(
          jsonObject.getLong("id"),
          jsonObject.getString("email"),
          sharedPreferencesManager.load("DEV_USER", false));
      // The user is set globally because configLock later looks up per-user device attributes by
      // the current user's id.
      StartApplication.setUser(user);
      sharedPreferencesManager.save("USER_ID", user.getId());
      sharedPreferencesManager.save("USER_MAIL", user.getEmail());
      sharedPreferencesManager.save("TOKEN", jsonObject.getString("token"));
    } catch (Exception e) {
      // Any parse failure, such as a missing key or invalid JSON, is only printed. The device
      // fetch below still runs, without a stored token or current user.
      e.printStackTrace();
    }

    // Now we'll  check for any GPS  devices  and add them also  to the database.
    UseCaseDevices useCaseDevices = new UseCaseDevices();
    // The listener keeps the use case so it can call getDevices again after renewing the session.
    useCaseDevices.registerListener(new SignInDeviceListener(useCaseDevices));
    useCaseDevices.getDevices();
  }

  @Override
  public void onSignOut(String response) {

    // The session token is removed before the device and database cleanup starts.
    sharedPreferencesManager.remove("TOKEN");
    // The connected device, if there is one, is disconnected before the GPS locks are removed from
    // the database.
    if(StartApplication.getDevice() != null) {
      StartApplication.getDevice().disconnect();
    }

    // The two database tasks are nested, so the lookup for a remaining lock only starts after
    // every GPS lock has been removed.
    new DbRemoveAllGPSLocksAfterSignOut(new DbRemoveAllGPSLocksAfterSignOut.DatabaseListener() {
      @Override
      public void onGPSLocksRemoved() {
        // Load GPS Lock into  the App
        new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
          @Override
          public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
            // When a lock is still stored, it becomes the LE manager's device and the intro flags
            // are cleared.
            if(lock != null) {
              sharedPreferencesManager.save("FIST_START", false);
              sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
              LEManager leManager = LEManagerImpl.getInstance();
              leManager.setDevice(lock, settings, keyFob);
              Intent serviceIntent = new Intent(getActivity(), LEService.class);
              // Stopping the service before starting it forces a restart, so it picks up the
              // device that was just set.
              getActivity().stopService(serviceIntent);
              getActivity().startService(serviceIntent);
            } else {
              // With no lock left, the app state goes back to its defaults and FIST_START is set
              // to true for the next launch.
              StartApplication.initDefault();

              sharedPreferencesManager.save("FIST_START", true);
              sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
            }

            Intent intent = new Intent(getActivity(), HomeActivity.class);
            // These flags clear the task, so HomeActivity becomes the only activity left. The
            // hosting activity is finished as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
          }
        }).execute();
      }
    }).execute();
  }

  private class SignInDeviceListener implements UseCaseDevices.Listener {

    /**
     * The same instance that started the fetch is kept here so that a renewed session can repeat
     * getDevices.
     */
    private final UseCaseDevices useCaseDevices;

    public SignInDeviceListener(UseCaseDevices useCaseDevices) {
      this.useCaseDevices = useCaseDevices;
    }

    @Override
    public void onDevicesFetched(JSONArray response) {
      Log.d(LOG_TAG, "onDevicesFetched: devices received");

      // The label migration flag is set to true whenever devices are received, whatever the
      // response holds.
      sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", true);
      Log.d(LOG_TAG, "onDevicesFetched: no label migration necessary!");

      //get all local locks from db
      new DbGetAllGPSLocks(new DbGetAllGPSLocks.DatabaseListener() {
        @Override
        public void onGetGPSLockList(List<Lock> allLocalLocks) {
          // An empty device list skips the database, the preferences and the LE service entirely
          // and goes straight to HomeActivity.
          if (response.length() != 0) {
            Lock lock;
            try {

              // add the locks from the server to the local ones
              for (int i = 0; i < response.length(); i++) {
                // Each server entry becomes a new Lock appended to the local list, so DbAddLocks
                // receives the local and the server locks together. A JSONException in any entry
                // stops the loop and goes to the catch block below.
                lock = new Lock();
                configLock(response.getJSONObject(i), lock);
                allLocalLocks.add(lock);
              }

              // The database task runs asynchronously with the merged list. It reports either
              // onCompleted with the stored locks or onCanceled.
              new DbAddLocks(new DbAddLocks.DatabaseListener() {
                @Override
                public void onCompleted(List<Lock> locks) {

                  // Every GPS lock gets its fetched flag. StartApplication's lock is overwritten
                  // on each match, so the last GPS lock in the returned list ends up selected. For
                  // example, with GPS locks A and B in that order, B is selected.
                  for (Lock lock : locks) {
                    if (lock.isGPS()) {
                      sharedPreferencesManager.save(lock.getName() + "_DEVICE_FETCHED_FROM_SERVER", true);
                      StartApplication.setLock(lock);
                    }
                  }

                  // The selected lock's MAC address is remembered as the last selected device.
                  sharedPreferencesManager.save("LAST_SELECTED_DEVICE", StartApplication.getLock().getMacAddress());
                  sharedPreferencesManager.save("AUTOMATIC_RECONNECT", true);
                  // Battery optimization is stored as true only on Oreo or higher.
                  sharedPreferencesManager.save("BATTERY_OPTIMIZATION", Utils.isOreoOrHigher());
                  sharedPreferencesManager.save("FIST_START", false);

                  // Both flags are set together, so the data model counts as tried and
                  // successfully loaded.
                  StartApplication.setIsLoadDataModelWasSuccess(true);
                  StartApplication.setIsLoadDataModelTried(true);

                  // The service is stopped and then started again so that it runs with the newly
                  // stored locks.
                  getContext().stopService(new Intent(getActivity(), LEService.class));
                  getContext().startService(new Intent(getActivity(), LEService.class));

                  // The manager is initialized and every existing connection is dropped before a
                  // device object is created for the selected MAC address.
                  LEManager leManager = LEManagerImpl.getInstance();
                  leManager.init(getContext());
                  leManager.disconnectFromAllDevices();

                  // The new device becomes the app-wide device, which onSignOut later disconnects.
                  StartApplication.setDevice(leManager.getSweetBlueManager().newDevice(StartApplication.getLock().getMacAddress()));

                  // Unlike the sign-out path, no task-clearing flags are set here. Only the
                  // hosting activity is finished.
                  startActivity(new Intent(getContext(), HomeActivity.class));
                  getActivity().finish();
                }

                @Override
                public void onCanceled() {
                  // If storing the locks is canceled, the user sees a generic error and the
                  // account is signed out again.
                  ToastHelper.makeToast(
                      getActivity(),
                      getString(R.string.toast_some_error_occurred_please_contact_us),
                      Toast.LENGTH_SHORT,
                      R.layout.custom_toast_error,
                      R.id.custom_toast_container);
                  useCaseAccount.signOut();

                }
              }).execute(allLocalLocks);
            } catch (Exception e) {
              // Any exception while building the locks is logged and reported to Crashlytics. That
              // includes JSON errors and number format errors from configLock. The user then gets
              // an error toast and is signed out.
              Log.e(LOG_TAG, "onGetGPSLockList: ", e);
              FirebaseCrashlytics.getInstance().recordException(e);
              ToastHelper.makeToast(
                  getActivity(),
                  getString(R.string.toast_some_error_occurred_please_contact_us),
                  Toast.LENGTH_SHORT,
                  R.layout.custom_toast_error,
                  R.id.custom_toast_container);
              useCaseAccount.signOut();

            }
          } else {
              // Same navigation as the successful path, without changing any stored state.
              startActivity(new Intent(getActivity(), HomeActivity.class));
              getActivity().finish();
            }
          }

            // Maps one server device entry onto the given Lock. Missing required keys throw
            // JSONException to the caller, which then signs the user out.
            private void configLock(JSONObject json, Lock lock) throws JSONException {

              lock.setName(json.getString("name"));

              // The MAC address comes from attributes when present. Otherwise a random one from
              // UtilsLE is used.
              if (json.getJSONObject("attributes").has("mac")) {
                Log.d(LOG_TAG, "onGetGPSLockList: has mac true");
                lock.setMacAddress(json.getJSONObject("attributes").getString("mac"));
              } else {
                lock.setMacAddress(UtilsLE.randomMacAddress());
              }

              // colorCode is optional. When it is absent, persCode is left at the Lock's default.
              if (json.getJSONObject("attributes").has("colorCode")) {
                lock.setPersCode(json.getJSONObject("attributes").getString("colorCode"));
              }

              // The linked flag is stored under the device name before the rest of the entry is
              // parsed, so it stays set even if a later key is missing.
              sharedPreferencesManager.save(lock.getName() + "_DEVICE_LINKED", true);

              lock.setILockITPlus(true);

              // The nickname comes from attributes.<userId>.label. For example, user id 42 reads
              // attributes.42.label. A missing user object, a missing label or an empty label all
              // fall back to the device name.
              try {
                String nickNameFromServer = json.getJSONObject("attributes")
                    .getJSONObject(String.valueOf(StartApplication.getCurrentUser().getId())).getString("label");
                if (!nickNameFromServer.equals("")) {
                  lock.setNickName(nickNameFromServer);
                } else {
                  lock.setNickName(lock.getName());
                }
              } catch (JSONException e) {
                lock.setNickName(lock.getName());
              }

              // These values are fixed for every lock that comes from the server.
              lock.setNoBond(true);
              lock.setGPS(true);
              lock.setBatteryLevel(Lock.UNKNOWN_BATTERY_LEVEL);
              lock.setHardwareVersion(3);
              lock.setLogginOn(true);
              lock.setLockId(json.getString("id"));

              // Each lock gets its own identifier from Utils, stored as Base64 text.
              lock.setUniqueGPSId(Base64.encodeToString(Utils.getUniqeHexID(), Base64.DEFAULT));

              // authId is parsed as a signed byte, so only -128 to 127 are accepted. Any other
              // value throws a NumberFormatException that reaches the caller's catch. For example,
              // "5" becomes the single byte 0x05, encoded as "BQ==" followed by the line break
              // that Base64.DEFAULT adds.
              lock.setAuthId(Base64.encodeToString(new byte[]{Byte.valueOf(json.getJSONObject("attributes")
                  .getJSONObject(String.valueOf(StartApplication.getCurrentUser().getId())).getString("authId"))}, Base64.DEFAULT));

              // hwId, expiryDate and ltk are required. If any of them is missing, the whole sync
              // is aborted.
              JSONObject userAttributes = json.getJSONObject("attributes").getJSONObject(String.valueOf(StartApplication.getCurrentUser().getId()));
              lock.setHardwareId(userAttributes.getString("hwId"));
              lock.setExpireDate(json.getString("expiryDate"));
              // The long-term key is decoded from Base64 text into raw bytes.
              lock.setLongTermKey(Base64.decode(json.getJSONObject("attributes").getJSONObject(String.valueOf(StartApplication.getCurrentUser().getId())).getString("ltk"), Base64.NO_WRAP));
            }


          }).execute();

        }

    /**
     * No action is needed for a single-device fetch during sign-in.
     */
    @Override
    public void onDeviceFetched(JSONArray response) {

    }

    @Override
    public void onDeviceLinked(JSONObject response) {
      Log.d(LOG_TAG, "onDeviceLinked: " + response);
    }

    /**
     * No action is needed for key sync during sign-in.
     */
    @Override
    public void onKeySync() {

    }

    /**
     * Handles failures of the device fetch. The progress indicator is stopped first, whatever the
     * error.
     */
    @Override
    public void onError(VolleyError error, int counter) {
      Log.e(LOG_TAG, "onError: ", error);
      signInViewMvc.stopProgress();

      // The order of the checks matters. Volley's ClientError is a subclass of ServerError, and
      // NoConnectionError is a subclass of NetworkError, so the more specific types have to be
      // tested first to get their own messages.
      if (error instanceof ClientError) {
        ToastHelper.makeToast(
            getActivity(),
            UtilsNetwork.parseVolleyError(error),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
        ToastHelper.makeToast(
            getActivity(),
            getString(R.string.server_error_no_connection_to_server),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      } else if (error instanceof ServerError) {
        ToastHelper.makeToast(
            getActivity(),
            getString(R.string.server_error_server_could_not_be_found),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      } else if (error instanceof NetworkError) {
        ToastHelper.makeToast(
            getActivity(),
            getString(R.string.no_network_connection),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      } else if (error instanceof ParseError) {
        ToastHelper.makeToast(
            getActivity(),
            getString(R.string.server_error_parsing),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      } else if (error instanceof AuthFailureError && counter <= 2) {
        // With counter at 2 or less, the stored token is used to renew the session and the device
        // fetch is repeated once the new session arrives. For example, counter 3 skips this branch
        // and goes on to sign out.
        Session renewSession = new Session();
        renewSession.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
        renewSession.registerListener(new Session.Listener() {
          @Override
          public void newSessionFetched() {
            useCaseDevices.getDevices();
          }
        });
      } else {
        // Any other error, including an auth failure past the retry limit, signs the account out
        // and shows a generic error.
        useCaseAccount.signOut();
        ToastHelper.makeToast(
            getActivity(),
            getString(R.string.toast_some_error_occurred),
            Toast.LENGTH_SHORT,
            R.layout.custom_toast_error,
            R.id.custom_toast_container);
      }
    }
  }

  /**
   * Handles failures of the account requests. The request case decides which mapping applies, and
   * the progress indicator is stopped in every case.
   */
  @Override
  public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int counter) {
    Log.e(LOG_TAG, "onErrorResponse: ", error);

    signInViewMvc.stopProgress();

    switch (requestCase) {
      case SIGN_IN:
        // The type checks follow the same subclass order as the device error handler.
        if (error instanceof ClientError) {
          ToastHelper.makeToast(
              getActivity(),
              UtilsNetwork.parseVolleyError(error),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_no_connection_to_server),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof ServerError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_server_could_not_be_found),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof NetworkError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.no_network_connection),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof ParseError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_parsing),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof AuthFailureError) {
          // During sign-in, an auth failure is not retried. The server's parsed message is shown
          // instead, such as the reason the credentials were rejected.
          ToastHelper.makeToast(
              getActivity(),
              UtilsNetwork.parseVolleyError(error),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.toast_some_error_occurred),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);

        }
        break;
      case SIGN_OUT:
        // The sign-out mapping matches the sign-in one, except for how auth failures are handled.
        if (error instanceof ClientError) {
          ToastHelper.makeToast(
              getActivity(),
              UtilsNetwork.parseVolleyError(error),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_no_connection_to_server),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof ServerError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_server_could_not_be_found),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof NetworkError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.no_network_connection),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof ParseError) {
          ToastHelper.makeToast(
              getActivity(),
              getString(R.string.server_error_parsing),
              Toast.LENGTH_SHORT,
              R.layout.custom_toast_error,
              R.id.custom_toast_container);
        } else if (error instanceof AuthFailureError && counter <= 2) {
          // An auth failure with counter at 2 or less renews the session and then repeats the
          // sign-out. Past that limit, and for any other unmatched error, nothing is shown.
          Session renewSession = new Session();
          renewSession.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
          renewSession.registerListener(new Session.Listener() {
            @Override
            public void newSessionFetched() {
              useCaseAccount.signOut();
            }
          });

        }
        break;
      // Any other request case is only logged, and the progress indicator has already been stopped
      // above.
      default:
        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping the progress indicator keeps it from still running when the user returns to the
    // screen.
    signInViewMvc.stopProgress();
  }
}
