package de.talrolor.haveltec.ilockit.network;

/**
 * Which firmware entry of the firmware data to read. The BETA_ options read the beta entries.
 */
public enum FirmwareVersionOptions
{
    CLASSIC,
    PLUS,
    NO_BOND,
    BOOTLOADER,
    GPS,
    KEY_FOB_PLUS_DE,
    KEY_FOB_PLUS_CH,
    BETA_PLUS,
    BETA_NO_BOND,
    BETA_CLASSIC,
    BETA_KEY_FOB_PLUS_DE,
    BETA_KEY_FOB_PLUS_CH
}
