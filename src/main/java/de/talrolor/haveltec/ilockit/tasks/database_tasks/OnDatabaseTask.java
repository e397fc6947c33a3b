package de.talrolor.haveltec.ilockit.tasks.database_tasks;

/**
 * Listener of a database task: told when the task starts, when it has finished with its result,
 * and when it was cancelled instead.
 */
public interface OnDatabaseTask {

    void onTaskStarted();

    void onTaskCompleted(boolean result);

    void onTaskCanceled();
}
