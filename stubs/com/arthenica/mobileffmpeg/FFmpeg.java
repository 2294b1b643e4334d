/*
 * Replaces the Android-only com.arthenica.mobileffmpeg, whose native parts run only on Android devices:
 * the work is handed to Debian's ffmpeg and ffprobe (apt package ffmpeg).
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static volatile Process process;
    private static volatile boolean cancelled;
    private static int lastReturnCode;
    private static String lastCommandOutput = "";

    /** Runs ffmpeg with these arguments and waits for it; a cancelled run ends with 255. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        StringBuilder line = new StringBuilder();
        int rc;
        try {
            Process running = new ProcessBuilder(command).redirectErrorStream(true).start();
            cancelled = false;
            process = running;
            // ffmpeg ends each progress report with '\r' and every other line with '\n'
            Reader reader = new InputStreamReader(running.getInputStream(), StandardCharsets.UTF_8);
            for (int c = reader.read(); c != -1; c = reader.read()) {
                output.append((char) c);
                if (c == '\r' || c == '\n') {
                    Config.reportLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            rc = running.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            rc = 1;
        } finally {
            process = null;
        }
        lastCommandOutput = output.toString();
        lastReturnCode = cancelled ? 255 : rc;
        return lastReturnCode;
    }

    /** Stops a running execute, which then returns 255. */
    public static void cancel() {
        Process running = process;
        if (running != null) {
            cancelled = true;
            running.toHandle().destroy();
        }
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    /** Asks ffprobe for the file's length; null when ffprobe cannot read it. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
            String duration = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (probe.waitFor() != 0) {
                return null;
            }
            return new MediaInformation((long) (Double.parseDouble(duration) * 1000));
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return null;
        }
    }
}
