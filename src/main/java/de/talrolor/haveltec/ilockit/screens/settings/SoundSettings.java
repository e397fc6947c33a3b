/*
 * Carries one lock's sound mode value and its locking, unlocking and warning sound flags as plain
 * fields. The mode and the flags are set separately, and this class does not derive one from the
 * other. Whoever changes a flag must keep the mode in step.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

/**
 * Mutable holder for the sound options of a lock. The sound mode is the byte the lock uses for
 * the combination of the three sound flags.
 */
public class SoundSettings {

    /**
     * Stored as given; no check here ties it to the three flags.
     */
    private int soundmode;
    private boolean lockingSound;
    private boolean unlockingSound;
    private boolean warningSound;

    public SoundSettings(int soundmode, boolean lockingSound, boolean unlockingSound, boolean warningSound) {
        this.soundmode = soundmode;
        this.lockingSound = lockingSound;
        this.unlockingSound = unlockingSound;
        this.warningSound = warningSound;
    }

    public int getSoundmode() {
        return soundmode;
    }

    public void setSoundmode(int soundmode) {
        this.soundmode = soundmode;
    }

    public boolean isLockingSound() {
        return lockingSound;
    }

    public void setLockingSound(boolean lockingSound) {
        this.lockingSound = lockingSound;
    }

    public boolean isUnlockingSound() {
        return unlockingSound;
    }

    public void setUnlockingSound(boolean unlockingSound) {
        this.unlockingSound = unlockingSound;
    }

    public boolean isWarningSound() {
        return warningSound;
    }

    public void setWarningSound(boolean warningSound) {
        this.warningSound = warningSound;
    }

    /**
     * Lists all four fields for logs.
     */
    @Override
    public String toString() {
        return "SoundSettings{" +
                "soundmode=" + soundmode +
                ", lockingSound=" + lockingSound +
                ", unlockingSound=" + unlockingSound +
                ", warningSound=" + warningSound +
                '}';
    }
}
