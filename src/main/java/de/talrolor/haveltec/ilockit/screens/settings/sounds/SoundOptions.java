/*
 * The three sounds that setSoundOptions can switch on or off.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

public enum SoundOptions {
    WARNING,
    OPENING,
    CLOSING
}
