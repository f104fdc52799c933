/*
 * Declares AsyncTask's cancel signature so tasks can be held and cancelled through this type.
 */
package com.prinovio.allsongs;

/**
 * A background fetch that the screen may cancel; the fetch tasks get cancel from AsyncTask.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
