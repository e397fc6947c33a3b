/*
 * Kinds of request a permission page can make; PermissionFragment chooses its click action from
 * them.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

public enum PermissionRequests {

    BATTERY,
    LOCATION,
    POWER_MANAGEMENT;

}
