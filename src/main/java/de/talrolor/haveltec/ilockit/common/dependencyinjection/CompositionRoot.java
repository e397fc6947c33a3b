package de.talrolor.haveltec.ilockit.common.dependencyinjection;

/**
 * Application-wide composition root, created once by StartApplication. It holds no shared objects
 * yet.
 */
public class CompositionRoot {
}
