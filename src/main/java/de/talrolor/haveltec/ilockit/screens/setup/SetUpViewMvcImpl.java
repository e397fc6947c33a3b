/*
 * Builds the set-up activity's outer view from its layout and turns clicks on the back, cancel and
 * help buttons into onBackClicked, onCancelClicked and onHelpClicked calls on every listener
 * registered through the observable base class. The getters and setters pass View visibility
 * constants (VISIBLE, INVISIBLE, GONE) straight to and from the buttons, so the caller decides
 * which controls each page shows.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SetUpViewMvcImpl extends BaseObservableViewMvc<SetUpViewMvc.Listener>
        implements SetUpViewMvc {

    private Button btnBack;
    private Button btnCancel;
    private Button btnHelp;

    public SetUpViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // The root view is set before the lookups below, which search this inflated layout.
        setRootView(inflater.inflate(R.layout.activity_intro_set_up, parent, false));

        btnBack = findViewById(R.id.activity_intro_set_up_back_btn);
        btnCancel = findViewById(R.id.activity_intro_set_up_cancel_btn);
        btnHelp = findViewById(R.id.activity_intro_set_up_help_btn);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are called in the order the base class returns them; with none
                // registered, a click does nothing.
                for (Listener listener : getListeners()) {
                    listener.onBackClicked();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onCancelClicked();
                }
            }
        });
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onHelpClicked();
                }
            }
        });
    }

    @Override
    public void showHelpLayout() {
        // Only back and cancel are hidden, and help keeps its current visibility; the setters must
        // be used to show the two again.
        btnBack.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    @Override
    public int getBackBtnVisbility() {
        return btnBack.getVisibility();
    }

    @Override
    public int getHelpBtnVisibility() {
        return btnHelp.getVisibility();
    }

    @Override
    public void setBackBtnVisibility(int visibility) {
        btnBack.setVisibility(visibility);
    }

    @Override
    public void setCancelBtnVisibility(int visibility) {
        btnCancel.setVisibility(visibility);
    }

    @Override
    public void setHelpBtnVisibility(int visibility) {
        btnHelp.setVisibility(visibility);
    }

}
