package de.talrolor.haveltec.ilockit.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;

/**
 * Shows a toast in one of the custom_toast_* layouts (error, save, info, warning). Each layout
 * has the container as its root and the text in custom_toast_text.
 */
public class ToastHelper {

    private ToastHelper() {}

    public static void makeToast(Context context, String text, int duration, int layoutId, int containerId) {
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        ViewGroup container = layout.findViewById(containerId);
        TextView textView = container.findViewById(R.id.custom_toast_text);
        textView.setText(text);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
