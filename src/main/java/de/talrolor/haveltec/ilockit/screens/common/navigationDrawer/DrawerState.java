package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

/**
 * Drawer positions reported to listeners: fully open or fully closed.
 */
public enum DrawerState {
    OPEN,
    CLOSE
}
