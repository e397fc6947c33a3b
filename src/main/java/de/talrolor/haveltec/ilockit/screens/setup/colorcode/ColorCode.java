package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

/**
 * One slot of a personal colour code: the colour (0 green, 1 blue, 2 red, 3 ice blue, 99 empty)
 * and whether the slot is the selected one.
 */
public class ColorCode {

    private int codeColor;
    private boolean selected;

    public ColorCode(int codeColor, boolean selected) {
        this.codeColor = codeColor;
        this.selected = selected;
    }

    public Integer getCodeColor() {
        return codeColor;
    }

    public boolean isSelected() {
        return selected;
    }
}
