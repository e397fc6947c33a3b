/*
 * Lists three key fob options: reconnect, automatic opening and automatic closing.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

public enum KeyFobClassicOptions {
    AUTOMATIC_RECONNECT,
    AUTOMATIC_OPENING,
    AUTOMATIC_CLOSING
}
