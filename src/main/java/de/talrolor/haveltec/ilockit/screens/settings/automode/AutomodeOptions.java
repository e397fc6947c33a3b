/*
 * Picks whether a view call addresses automatic opening or closing.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

public enum AutomodeOptions {
    OPEN,
    CLOSE
}
