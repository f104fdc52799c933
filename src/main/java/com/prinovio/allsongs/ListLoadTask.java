package com.prinovio.allsongs;

/**
 * A list load that Audio106721 may hold while it runs.
 */
public interface ListLoadTask extends PendingTask {
}
