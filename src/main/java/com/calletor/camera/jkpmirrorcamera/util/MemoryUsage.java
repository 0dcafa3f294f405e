/*
 * Reports the heap currently in use as a percentage of the maximum heap the runtime may grow to.
 */
package com.calletor.camera.jkpmirrorcamera.util;

public class MemoryUsage {
    public static float getMemoryUsagePercent() {
        // Stays at 100 if reading the runtime throws, so a failure reads as full memory.
        float percent = 100f;
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxHeapSizeInBytes = runtime.maxMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemInByte = (runtime.totalMemory() - freeMemory);
            // For example, 24 MB used of a 96 MB maximum gives 25.0. The float cast avoids integer
            // division, which would give 0.
            percent = 100f * (usedMemInByte / (float)maxHeapSizeInBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return percent;
    }
}
