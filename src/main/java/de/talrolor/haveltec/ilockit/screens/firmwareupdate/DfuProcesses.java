package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

/**
 * The steps of a running update, as the DFU progress listener reports them.
 */
public enum DfuProcesses {
    CONNECTING,
    CONNECTED,
    STARTING_PART_ONE,
    STARTING_PART_TWO,
    STARTING,
    STARTED,
    ENABLING_DFU_MODE,
    PROGRESS_CHANGED,
    FIRMWARE_VALIDATING,
    DEVICE_DISCONNECTING,
    DEVICE_DISCONNECTED,
    COMPLETED,
    ABORTED,
    ERROR
}
