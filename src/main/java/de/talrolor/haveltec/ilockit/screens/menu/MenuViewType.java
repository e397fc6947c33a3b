package de.talrolor.haveltec.ilockit.screens.menu;

/**
 * The three row kinds of the drawer list.
 */
public enum MenuViewType {
    MENU_LIST,
    LOCK_LIST,
    ADD_LOCK
}
