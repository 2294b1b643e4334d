/* Replaces the Android-only com.arthenica.mobileffmpeg: receives ffmpeg's progress reports. */
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {

    void apply(Statistics newStatistics);
}
