package de.talrolor.haveltec.ilockit.screens.setup;

/**
 * Host contract of the setup pages: they switch pages and show error or overlay layouts through it.
 */
public interface SetUpListener {

    void showErrorLayout(SetUpErrors setUpErrors);

    void showLayout(SetUpLayoutViews views);

    void skip(int position);
}
