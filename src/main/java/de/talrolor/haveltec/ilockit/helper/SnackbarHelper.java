package de.talrolor.haveltec.ilockit.helper;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a long snackbar in a given colour whose action only hides it.
 */
public class SnackbarHelper {

    private SnackbarHelper() {}

    public static void show(View view, String text, String actionText, int backgroundColor) {
        make(view, text, actionText, backgroundColor).show();
    }

    public static void show(View view, String text, String actionText, int backgroundColor, int actionTextColor) {
        make(view, text, actionText, backgroundColor).setActionTextColor(actionTextColor).show();
    }

    private static Snackbar make(View view, String text, String actionText, int backgroundColor) {
        final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(backgroundColor);
        snackbar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        return snackbar;
    }
}
