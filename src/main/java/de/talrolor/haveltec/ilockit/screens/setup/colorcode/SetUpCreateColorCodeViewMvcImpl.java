/*
 * Builds the color-code entry screen from one layout and passes each tap on the four color
 * swatches, the remove label, the send button and the restart button to every registered listener.
 * The six code slots are addressed by a zero-based index, and the caller supplies their
 * backgrounds; this class holds no code state itself. The other methods switch between entry,
 * error and progress states by changing visibility. hide removes only the entry widgets and leaves
 * the error and progress widgets as they were, so those states can still be shown on the emptied
 * screen.
 */
package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SetUpCreateColorCodeViewMvcImpl extends BaseObservableViewMvc<SetUpCreateColorCodeViewMvc.Listener> implements SetUpCreateColorCodeViewMvc {

    private ImageView ivRed;
    private ImageView ivBlue;
    private ImageView ivIceBlue;
    private ImageView ivGreen;
    /**
     * The six code slots; setColorCode and setItemSelector map indices 0 to 5 onto ivCode1 to
     * ivCode6 in order.
     */
    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;
    /**
     * ivCross, tvError, tvRestartError and btnRestartSetUp together form the error block that the
     * show*ErrorLayout methods reveal.
     */
    private ImageView ivCross;
    private TextView tvExplain;
    private TextView tvPersonalCode;
    private TextView tvError;
    private TextView tvRestartError;
    private Button btnRestartSetUp;
    private TextView tvRemove;
    private Button btnSendCode;

    /**
     * The progress label and bar are made visible only by showProgress; nothing here hides them
     * again.
     */
    private TextView tvProgress;
    private ProgressBar progressBar;

    public SetUpCreateColorCodeViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // Passing false keeps the inflated tree unattached, and the parent only supplies layout
        // params; the owner adds the root view itself.
        setRootView(inflater.inflate(R.layout.fragment_create_color_code_intro, parent, false));
        ivRed = findViewById(R.id.fragment_create_color_code_red_iv);
        ivBlue = findViewById(R.id.fragment_create_color_code_blue_iv);
        ivIceBlue = findViewById(R.id.fragment_create_color_code_ice_blue_iv);
        ivGreen = findViewById(R.id.fragment_create_color_code_green_iv);
        ivCode1 = findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = findViewById(R.id.fragment_create_color_code_6_iv);
        ivCross = findViewById(R.id.fragment_create_color_code_restart_set_up_error_iv);
        tvExplain = findViewById(R.id.fragment_create_color_code_explain_tv);
        tvPersonalCode = findViewById(R.id.fragment_create_color_code_tv);
        tvError = findViewById(R.id.fragment_create_color_code_restart_set_up_error_bold_tv);
        tvRestartError = findViewById(R.id.fragment_create_color_code_restart_set_up_error_tv);
        btnRestartSetUp = findViewById(R.id.fragment_create_color_code_restart_set_up_btn);
        tvRemove = findViewById(R.id.fragment_create_color_code_remove_tv);
        btnSendCode = findViewById(R.id.fragment_create_color_code_transfer_code_btn);
        tvProgress = findViewById(R.id.fragment_create_color_code_progress_tv);
        progressBar = findViewById(R.id.fragment_create_color_code_progress);
        // Each handler reads getListeners() at click time, so only listeners registered when the
        // tap happens are notified, in the order the base class returns them.
        ivGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onGreenClicked();
                }
            }
        });
        ivBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onBlueClicked();
                }
            }
        });
        ivRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRedClicked();
                }
            }
        });
        ivIceBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onIceBlueClicked();
                }
            }
        });
        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRemoveClicked();
                }
            }
        });

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onSendCodeClicked();
                }
            }
        });

        btnRestartSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRestartSetUpClicked();
                }
            }
        });
    }

    @Override
    public void setIceBlueVisibility(int visibility) {
        // Expects a View visibility constant such as View.VISIBLE or View.GONE, which is passed
        // straight to the ice-blue swatch.
        ivIceBlue.setVisibility(visibility);
    }

    @Override
    public void setColorCode(int field, Drawable itemSelector) {
        // Any field outside 0 to 5 matches no case and is ignored; for example, field 2 sets the
        // background of ivCode3 and field 6 changes nothing.
        switch (field) {
            case 0:
                ivCode1.setBackground(itemSelector);
                break;
            case 1:
                ivCode2.setBackground(itemSelector);
                break;
            case 2:
                ivCode3.setBackground(itemSelector);
                break;
            case 3:
                ivCode4.setBackground(itemSelector);
                break;
            case 4:
                ivCode5.setBackground(itemSelector);
                break;
            case 5:
                ivCode6.setBackground(itemSelector);
                break;

        }
    }

    @Override
    public void setItemSelector(int field, Drawable itemSelector) {
        // Uses the same index mapping and the same background call as setColorCode, so whichever
        // of the two runs last for a slot decides its look.
        switch (field) {
            case 0:
                ivCode1.setBackground(itemSelector);
                break;
            case 1:
                ivCode2.setBackground(itemSelector);
                break;
            case 2:
                ivCode3.setBackground(itemSelector);
                break;
            case 3:
                ivCode4.setBackground(itemSelector);
                break;
            case 4:
                ivCode5.setBackground(itemSelector);
                break;
            case 5:
                ivCode6.setBackground(itemSelector);
                break;
        }
    }

    @Override
    public void showColorCodeErrorLayout() {
        // Unlike the bonding and SQL variants, this does not set tvError's text, so it shows
        // whatever text the layout or an earlier call left there.
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBondingErrorLayout() {
        // The message is set before the block becomes visible, which replaces any earlier error
        // text in tvError.
        tvError.setText(getContext().getString(R.string.intro_connect_bonding_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSqlAddErrorLayout() {
        // Same error block as the bonding case; only the message string differs.
        tvError.setText(getContext().getString(R.string.intro_connect_sql_add_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // GONE also frees the widgets' layout space, so the error or progress widgets can take the
        // place of the entry controls.
        ivCode1.setVisibility(View.GONE);
        ivCode2.setVisibility(View.GONE);
        ivCode3.setVisibility(View.GONE);
        ivCode4.setVisibility(View.GONE);
        ivCode5.setVisibility(View.GONE);
        ivCode6.setVisibility(View.GONE);
        ivGreen.setVisibility(View.GONE);
        ivBlue.setVisibility(View.GONE);
        ivIceBlue.setVisibility(View.GONE);
        ivRed.setVisibility(View.GONE);
        tvRemove.setVisibility(View.GONE);
        tvExplain.setVisibility(View.GONE);
        tvPersonalCode.setVisibility(View.GONE);
        btnSendCode.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        tvProgress.setVisibility(View.VISIBLE);
        // Indeterminate mode is used because no progress amount is passed in.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCodeBtnVisibility(int visibility) {
        // Takes a View visibility constant; unlike hide, the caller can use this to show the send
        // button again.
        btnSendCode.setVisibility(visibility);
    }

}
