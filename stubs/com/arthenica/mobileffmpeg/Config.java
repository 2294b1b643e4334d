/* Replaces the Android-only com.arthenica.mobileffmpeg: hands ffmpeg's progress reports to the enabled callback. */
package com.arthenica.mobileffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    private static StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback newStatisticsCallback) {
        statisticsCallback = newStatisticsCallback;
    }

    /** Called with each line ffmpeg prints; a progress line ("... time=00:01:02.50 ...") reaches the callback. */
    static void reportLine(String line) {
        Matcher matcher = TIME.matcher(line);
        StatisticsCallback callback = statisticsCallback;
        if (callback != null && matcher.find()) {
            double seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                    + Double.parseDouble(matcher.group(3));
            callback.apply(new Statistics((int) (seconds * 1000)));
        }
    }
}
