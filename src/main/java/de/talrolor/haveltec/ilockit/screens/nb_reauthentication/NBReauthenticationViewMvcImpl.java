/*
 * Builds the root view of the reauthentication activity and exposes its cancel, help and back
 * buttons to observers. Each click is passed on to every listener registered through
 * BaseObservableViewMvc, so this view holds no flow logic and the observers decide what each
 * button does. The visibility setters and getters let the owner show or hide buttons per page and
 * read their current state.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class NBReauthenticationViewMvcImpl extends BaseObservableViewMvc<NBReauthenticationViewMvc.Listener> implements NBReauthenticationViewMvc {

    private Button btnCancel;
    private Button btnHelp;
    private Button btnBack;

    public NBReauthenticationViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the inflated root is not added to parent here.
        setRootView(inflater.inflate(R.layout.activity_nb_reauthentication, parent, false));

        btnCancel = findViewById(R.id.activity_nb_reauthentication_cancel_btn);
        btnHelp = findViewById(R.id.activity_nb_reauthentication_help_btn);
        btnBack = findViewById(R.id.activity_nb_reauthentication_back_btn);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener set is read when the click happens. With no listener registered, a
                // click does nothing.
                for (NBReauthenticationViewMvc.Listener listener: getListeners()) {
                    listener.onCancelClicked();
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (NBReauthenticationViewMvc.Listener listener: getListeners()) {
                    listener.onHelpClicked();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (NBReauthenticationViewMvc.Listener listener: getListeners()) {
                    listener.onBackClicked();
                }
            }
        });
    }

    @Override
    public void setCancelBtnVisibility(int visibility) {
        btnCancel.setVisibility(visibility);
    }

    @Override
    public void setHelpBtnVisibility(int visibility) {
        btnHelp.setVisibility(visibility);
    }

    @Override
    public void setBackBtnVisibility(int visibility) {
        btnBack.setVisibility(visibility);
    }

    /**
     * Returns the View visibility constant (VISIBLE, INVISIBLE or GONE) last applied to the back
     * button.
     */
    @Override
    public int getBackBtnVisbility() {
        return btnBack.getVisibility();
    }

    @Override
    public int getHelpBtnVisibility() {
        return btnHelp.getVisibility();
    }
}
