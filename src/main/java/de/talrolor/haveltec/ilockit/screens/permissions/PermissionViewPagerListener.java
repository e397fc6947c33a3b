/*
 * Lets a permission page ask its host to show the page at a given index.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

public interface PermissionViewPagerListener {
    void setCurrentItem(int i);
}
