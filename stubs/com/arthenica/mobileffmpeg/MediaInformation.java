/* Replaces the Android-only com.arthenica.mobileffmpeg: what ffprobe tells of a media file. */
package com.arthenica.mobileffmpeg;

public class MediaInformation {

    private final Long duration;

    MediaInformation(Long duration) {
        this.duration = duration;
    }

    /** Length in milliseconds. */
    public Long getDuration() {
        return duration;
    }
}
