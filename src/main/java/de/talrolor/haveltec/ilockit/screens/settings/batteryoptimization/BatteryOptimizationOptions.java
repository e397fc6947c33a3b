/*
 * Picks which of the two switches setBatteryOptimizationChecked sets.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

public enum BatteryOptimizationOptions {
    AUTOMATIC_RECONNECT,
    SMART_ENERGY_SAVING
}
