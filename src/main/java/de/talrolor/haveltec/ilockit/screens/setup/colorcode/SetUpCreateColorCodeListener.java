package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

/**
 * The new lock was stored after its personal colour code was set.
 */
public interface SetUpCreateColorCodeListener {

    void onColorCodeWriteSuccess();
}
