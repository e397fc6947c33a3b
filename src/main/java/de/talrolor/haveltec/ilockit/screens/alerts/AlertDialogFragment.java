package de.talrolor.haveltec.ilockit.screens.alerts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirm or info dialog. The host activity learns of the buttons through AlertDialogListener,
 * and tells its dialogs apart by the tag passed to newInstance. Without a negative text the dialog
 * has one button only. The IGNORE_BATTERY_OPTIMIZATION dialog also opens the system request to
 * ignore battery optimisation (request code 33, answered in the host's onActivityResult).
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN = "ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN";

    private static final String TAG_IGNORE_BATTERY_OPTIMIZATION = "IGNORE_BATTERY_OPTIMIZATION";
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;

    private static final String ARG_TITLE = "ALERT_DIALOG_FRAGMENT_TITLE";
    private static final String ARG_MESSAGE = "ALERT_DIALOG_FRAGMENT_MESSAGE";
    private static final String ARG_POSITIVE = "ALERT_DIALOG_FRAGMENT_POSITIVE";
    private static final String ARG_NEGATIVE = "ALERT_DIALOG_FRAGMENT_NEGATIVE";
    private static final String ARG_TAG = "ALERT_DIALOG_FRAGMENT_TAG";
    private static final String ARG_DATA = "ALERT_DIALOG_FRAGMENT_DATA";

    private AlertDialogListener listener;

    public interface AlertDialogListener {
        void positiveClick(String tag);

        void negativeClick(String tag);

        /**
         * Called after either button, with the data bundle given to newInstance.
         */
        void onComplete(String tag, Bundle data);
    }

    /**
     * @param negative text of the negative button, or null for none
     * @param neutral  unused: no dialog has a neutral button
     * @param tag      handed back to the listener to tell the dialog apart
     * @param data     handed back to the listener in onComplete, may be null
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative,
                                                  String neutral, String tag, Bundle data) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_TAG, tag);
        args.putBundle(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Info dialogs may be shown by hosts that do not listen.
        if (context instanceof AlertDialogListener) {
            listener = (AlertDialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final String tag = args.getString(ARG_TAG);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TAG_IGNORE_BATTERY_OPTIMIZATION.equals(tag)) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                            requireActivity().startActivityForResult(intent, MY_PERMISSION_BATTERY_REQUEST_CODE);
                        }
                        if (listener != null) {
                            listener.positiveClick(tag);
                        }
                        complete(tag, args.getBundle(ARG_DATA), true);
                    }
                });
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.negativeClick(tag);
                    }
                    complete(tag, args.getBundle(ARG_DATA), false);
                }
            });
        }
        return builder.create();
    }

    /**
     * The battery dialog reports in its data whether automatic opening stays on: only when the
     * user went on to the system request.
     */
    private void complete(String tag, Bundle data, boolean positive) {
        if (TAG_IGNORE_BATTERY_OPTIMIZATION.equals(tag)) {
            data = data == null ? new Bundle() : data;
            data.putBoolean(ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN, positive);
        }
        if (listener != null) {
            listener.onComplete(tag, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
