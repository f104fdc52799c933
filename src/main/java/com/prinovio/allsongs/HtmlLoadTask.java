package com.prinovio.allsongs;

/**
 * A page load that Audio106721 cancels when it stops.
 */
public interface HtmlLoadTask extends PendingTask {
}
