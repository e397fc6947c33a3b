package de.talrolor.haveltec.ilockit.screens.livetracking;

/**
 * Row kinds of the live tracking list: the list header and one row per position.
 */
public enum LiveTrackingLocationViewType {
    HEADER,
    SUB
}
