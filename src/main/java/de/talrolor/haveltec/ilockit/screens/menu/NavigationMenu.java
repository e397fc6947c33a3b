package de.talrolor.haveltec.ilockit.screens.menu;

import android.graphics.drawable.Drawable;

/**
 * One entry of the drawer menu. The sub text is the entry's label, which also tells the entries
 * apart when one is clicked.
 */
public class NavigationMenu {

    private String headText;
    private String subText;
    private int viewType;
    private Drawable icon;

    public NavigationMenu(String headText, String subText) {
        this.headText = headText;
        this.subText = subText;
    }

    public NavigationMenu(String subText) {
        this.subText = subText;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubText() {
        return subText;
    }
}
