/*
 * Callbacks that re-authentication pages make on their hosting activity: hide its bottom buttons,
 * report an error, move the pager, or hand on the chosen lock state.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptions;

/**
 * Host contract of the re-authentication pages.
 */
public interface NBReauthenticationListener {

    void hideBottomButtons();

    void errors(NBReauthenticationErrors errors);

    void goToPage(int position);

    void passReauthenticationOptions(NBReauthenticationOptions nbReauthenticationOptions);
}
