/*
 * Lets the user rename the lock held by StartApplication in a dialog that is prefilled with the
 * current name and can't be cancelled by back press or outside touch. On accept, a name that is
 * neither empty nor the default new-lock name is set on the lock and saved to the database. A
 * non-GPS lock then closes the dialog at once. A GPS lock also uploads the name through
 * UseCaseSync and closes only from the sync callbacks. In each path a hosting
 * SettingsMyILockItActivity is told to redraw its layout before the dialog goes away.
 */
package de.talrolor.haveltec.ilockit.screens.changelockname;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

/**
 * ChangeLockNameDialogFragment ist ein Dialog Fragment von uns definierte Klasse, welche zum Umbenennen der GPS und BLE Lock verwendet wird.
 * Dadurch kann der User den Namens seiner Lock ändern.
 */
public class ChangeLockNameDialogFragment extends DialogFragment {

    private static final String LOG_TAG = ChangeLockNameDialogFragment.class.getName();

    private TextInputEditText etChangeLockName;
    /**
     * Assigned only when a GPS upload starts, so it is null until uploadNicknameForGps runs.
     */
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Konstruktor ChangeLockNameDialogFragment
     *
     * @param lockID           Eindeutige ID des Schlösses, welches umbenannt werden soll.
     * @param currentLockName  Aktueller Name des Schlösses.
     * @param positionInRecyclerView Position des Schlosses im RecyclerView.
     * @return Ein veränderte Instanz von ChangeLockNameDialogFragment.
     */
    public static ChangeLockNameDialogFragment newInstance(String lockID, String currentLockName,
                                                           int positionInRecyclerView) {

        ChangeLockNameDialogFragment changeLockNameDialogFragment = new ChangeLockNameDialogFragment();

        Bundle bundle = new Bundle();

        // The values go into the arguments Bundle rather than fields so they survive the framework
        // recreating the fragment.
        bundle.putInt("CHANGE_NAME_POS", positionInRecyclerView);
        bundle.putString("CHANGE_NAME_CURRENT_NAME", currentLockName);
        bundle.putString("CHANGE_NAME_ID", lockID);

        changeLockNameDialogFragment.setArguments(bundle);

        return changeLockNameDialogFragment;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_fragment_change_lock_name, container, false);
        // Because the dialog can't be cancelled, only the two buttons and the upload callbacks
        // close it.
        setCancelable(false);

        etChangeLockName = view.findViewById(R.id.dialog_fragment_change_lock_name_et);
        final Button btnAccept = view.findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn);
        Button btnCancel = view.findViewById(R.id.dialog_fragment_change_lock_name_cancel_btn);

        etChangeLockName.setText(getArguments().getString("CHANGE_NAME_CURRENT_NAME"));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = etChangeLockName.getText().toString();

                // An empty field and the unchanged default name both count as missing. Either one
                // keeps the dialog open with an error shown on the field.
                if(newName.equals("") || newName.equals(getString(R.string.newLockName))) {
                    etChangeLockName.setError(getString(R.string.dialog_fragment_change_lock_name_empty_error));
                } else {
                    // The lock comes from StartApplication, not from the arguments, so the dialog
                    // edits whichever lock is current when accept is tapped.
                    if (!StartApplication.getLock().isGPS()) {
                        StartApplication.getLock().setNickName(newName);
                        new DbUpdateLock().execute(StartApplication.getLock());
                        // instanceof is false for other hosts and for a null context after detach,
                        // so the redraw is skipped instead of failing.
                        if (getContext() instanceof SettingsMyILockItActivity) {
                            ((SettingsMyILockItActivity) getContext()).setLayout();
                        }
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    } else {

                        // Setzt Schloss Namen und speicherts

                        StartApplication.getLock().setNickName(newName);
                        new DbUpdateLock().execute(StartApplication.getLock());

                        // The dialog stays open here. It is dismissed or cancelled only when the
                        // upload reports success or gives up.
                        uploadNicknameForGps(StartApplication.getLock());
                    }
                }
            }
        });

        return view;

    }

    /**
     * Sends the lock's nickname to the server and closes the dialog from the result. On an auth
     * failure it fetches a new session with the stored token and sends the label again, so this
     * same listener sees each retry.
     */
    private void uploadNicknameForGps(final Lock lock) {
        final UseCaseSync useCaseSync = new UseCaseSync();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        Log.d(LOG_TAG, "uploadNicknameForGps: ");

        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onColorCodeSynchronized() {}

            @Override
            public void onNickNameSynchronized() {
                Log.d(LOG_TAG, "onNickNameSynchronized: " + lock.getNickName());
                if (getContext() instanceof SettingsMyILockItActivity) {
                    ((SettingsMyILockItActivity) getContext()).setLayout();
                }
                // This callback arrives asynchronously, and by then the dialog may already be
                // gone.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSettingsSynchronized() {}

            @Override
            public void onError(VolleyError error, int retryCount) {
                Log.d(LOG_TAG, "onError: " + error);
                // An auth failure with retryCount 0, 1 or 2 refreshes the session and retries. A
                // count of 3 or more, or any other error, falls to the else branch.
                if(error instanceof AuthFailureError && retryCount <= 2) {
                    Session session = new Session();
                    session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseSync.putLabel(lock);
                        }
                    });
                } else {
                    // The nickname is already stored locally from the accept handler, so on
                    // failure only this flag is reset to false before the dialog closes.
                    sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", false);
                    if (getContext() instanceof SettingsMyILockItActivity) {
                        ((SettingsMyILockItActivity) getContext()).setLayout();
                    }
                    if (getDialog() != null) {
                        getDialog().cancel();
                    }
                }
            }
        });
        useCaseSync.putLabel(lock);
    }

}
