/*
 * Tests the share-code screen with a bonded simulated lock. The first test creates a code on the
 * lock, checks that it is stored, shares it as colour words and then disables it. The second gives
 * the lock firmware 19 and a preset code, then presses change. storedShareCode reads the code from
 * the database row of the lock the app currently holds.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.lock.StandInLock;

/** The share code: created on the lock, shown and shared, disabled. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSharingTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private ActivityController<SettingsSharingActivity> open(StandInLock standIn) {
        AppFixture.connect(app, standIn, "LOCK_ID");
        return AppFixture.openSettings(app, R.id.activity_settings_menu_sharing_tv, SettingsSharingActivity.class);
    }

    private static String storedShareCode() {
        int id = StartApplication.getLock().getId();
        return AppFixture.query(db -> db.lockDao().getLockById(id)).getShareCode();
    }

    @Test
    public void shareCodeIsCreatedSharedAndDisabled() {
        StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");
        try (ActivityController<SettingsSharingActivity> screen = open(standIn)) {
            screen.get().findViewById(R.id.activity_settings_sharing_create_code_btn).performClick();
            // NOT_SET in the first byte is the no-code state, so the wait ends once the lock holds
            // a code.
            app.waitUntil("code on the lock", () -> standIn.shareCode[0] != StandInLock.NOT_SET);
            // The formatted text is what must appear both in the database and, as colours, in the
            // share text.
            String code = Utils.formatByteCode(standIn.shareCode);
            app.waitUntil("code stored", () -> code.equals(storedShareCode()));

            screen.get().findViewById(R.id.activity_settings_sharing_share_btn).performClick();
            // The started activity is a chooser, and the actual share intent sits in its
            // EXTRA_INTENT extra.
            Intent share = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            StringBuilder colours = new StringBuilder();
            // Each digit picks a word by digit - '0', with 0, 1 and 2 giving GREEN, BLUE and RED.
            // For example, code "201" becomes " RED  GREEN  BLUE " with doubled inner spaces, and
            // the share text must contain that sequence.
            for (char digit : code.toCharArray()) {
                colours.append(new String[]{" GREEN ", " BLUE ", " RED "}[digit - '0']);
            }
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(colours));

            screen.get().findViewById(R.id.activity_settings_sharing_disable_code_btn).performClick();
            // A disabled code is stored as the text "NULL", and the create button is visible
            // again.
            app.waitUntil("code off", () -> standIn.shareCode[0] == StandInLock.NOT_SET && "NULL".equals(storedShareCode()));
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.activity_settings_sharing_create_code_btn).getVisibility());
        }
    }

    @Test
    public void changingTheCodeOnOldFirmwareLeavesTheScreenUsable() {
        StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");
        standIn.firmwareVersion = 19;
        standIn.shareCode = new byte[]{1, 2, 10};
        try (ActivityController<SettingsSharingActivity> screen = open(standIn)) {
            screen.get().findViewById(R.id.activity_settings_sharing_change_code_btn).performClick();
            app.idle();
            // After the change click and an idle, the most recent dialog must be closed and the
            // lock's first code byte must still be 1.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, standIn.shareCode[0]);
        }
    }
}
