// Stands in for the PickiT library (com.hbisoft.pickit): what PickiT reports while it resolves a
// picked Uri to a file path.
package com.hbisoft.pickit;

public interface PickiTCallbacks {
    void PickiTonStartListener();

    /** Share of the file copied so far, 0 to 100. */
    void PickiTonProgressUpdate(int progress);

    /**
     * @param path     the file path, or null when the copy failed
     * @param urlwasUsed true when the path came from a download; never, here
     * @param tempFile true when the path is a copy made by PickiT
     * @param Error    the reason of a failure, else null
     */
    void PickiTonCompleteListener(String path, boolean wasSuccessful, boolean urlwasUsed, boolean tempFile, String Error);
}
