// Stand-in for the media library's loader release action: the executor stores it and never calls it.
package task;

public final class TaskHandler {
    /**
     * No kind is in use; the argument is ignored.
     */
    public TaskHandler(int kind) {
    }
}
