/*
 * Shows the welcome intro as a swipeable pager and leaves it for the permission screen. onCreate
 * sets this activity as the pager listener and installs the IntroViewPagerAdapter. It then wires
 * the arrow images to step the current item by one and both buttons to the same exit path.
 * onPageScrolled shows or hides the arrows and buttons by page position. The listener is dropped
 * in onStop and set again in onResume.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.permissions.PermissionActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class IntroActivity extends BaseViewPagerActivity implements BaseViewPagerActivity.Listener {
    private static final String LOG_TAG = IntroActivity.class.getName();

    private Button btnSkip;
    private Button btnStart;

    private ImageView ivBack;
    private ImageView ivForward;

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide status bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_welcome);
        sharedPreferencesManager =  SharedPreferencesManager.getInstance(); // create SPM

        registerListener(this);
        initAdapter(new IntroViewPagerAdapter(getSupportFragmentManager()));

        btnSkip = findViewById(R.id.activity_intro_welcome_skip_btn);
        btnStart = findViewById(R.id.activity_intro_welcome_start_btn);
        ivForward = findViewById(R.id.activity_intro_welcome_forward_iv);
        ivBack = findViewById(R.id.activity_intro_welcome_back_iv);

        // One Intent is built here and captured by both button listeners, so skip and start lead
        // to the same screen.
        Intent intent = new Intent(this, PermissionActivity.class);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False is stored under SHOW_WELCOME_INTRO before leaving, so the choice is
                // recorded even though this activity finishes right after.
                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                startActivity(intent);
                // Ensure the user cannot return back to earlier parts of the intro,
                // the calling activity is finished
                finish();
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as skip: the flag is saved, the permission screen is started and the
                // intro is finished, so Back cannot return to it.
                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                startActivity(intent);
                finish();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back from the current item; position 0 hides this arrow in
                // onPageScrolled.
                setViewPagerCurrentItem(getViewPagerCurrentItem()-1);
            }
        });

        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewPagerCurrentItem(getViewPagerCurrentItem()+1);
            }
        });
    }

    @Override
    public void onPageScrolled(int position) {

        // Only positions 0, 1, 3 and 4 change anything, and each case sets just some controls, so
        // what shows depends on the pages visited before; position 2 keeps whatever its neighbour
        // left. For example, moving from 4 back to 3 restores the forward arrow and skip button
        // and hides start again.
        switch (position){
            case 0:
                ivBack.setVisibility(View.GONE);
                break;
            case 1:
                ivBack.setVisibility(View.VISIBLE);
                break;
            case 2:
                break;
            case 3:
                ivForward.setVisibility(View.VISIBLE);
                btnStart.setVisibility(View.GONE);
                btnSkip.setVisibility(View.VISIBLE);
                break;
            case 4:
                // Start replaces skip here; skip becomes INVISIBLE so it keeps its layout space,
                // while the forward arrow is removed with GONE.
                btnStart.setVisibility(View.VISIBLE);
                btnSkip.setVisibility(View.INVISIBLE);

                ivForward.setVisibility(View.GONE);

                ivBack.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again because onStop drops the listener, so pager callbacks reach this
        // activity after it was stopped.
        registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterListener();
    }
}
