package de.talrolor.haveltec.ilockit.helper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows dialog fragments in an activity under a fragment tag.
 */
public class ShowDialogHelper {

    private ShowDialogHelper() {}

    public static void showDialog(DialogFragment dialogFragment, FragmentActivity activity, String tag) {
        dialogFragment.show(activity.getSupportFragmentManager(), tag);
    }
}
