package valrorex.controller;

/**
 * queueIndex is the simulation ID that keys the queue.
 */
public interface RunnableBlockingQueueListActionListener {
    void fireJobAdded(int queueIndex, int jobIndex, int queueSize);
    void fireJobFinished(int queueIndex, int jobIndex, int queueSize);
}
