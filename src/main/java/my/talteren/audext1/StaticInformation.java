/*
 * Holds the process-wide mutable state that the screens share: the chosen input, the work and
 * output folder names, the derived temp and output paths, and the output extension. MainActivity
 * and SaveToStorage write these values and SuccessActivity reads them; clearStaticInfo resets only
 * the per-file paths and names after a save.
 */
package my.talteren.audext1;

import android.graphics.Color;

public class StaticInformation {

    public static int                           status_bar_color = Color.parseColor("#090d11");

    public static String                        input_file_path = "";
    public final static String                  EDITED_AUDIO_PREFIX = "Format";
    public static String                        edited_audio_file_name = "";
    public static String                        folder_main = "AudExtFormat01";
    public static String                        edited_audio_folder = "EditedAudExt";
    public static String                        bass_input_file_temp_path = "";

    public static String[]                      audio_formats_data = {"mp3", "wav", "wma", "m4a", "flac", "aac", "ogg"};
    /**
     * Kept with a leading dot and replaced by MainActivity.setExt each time a file is chosen;
     * clearStaticInfo does not reset it.
     */
    public static String                        out_audio_format = ".mp3";

    public static String[]                      audio_quality_data = {"96", "128", "192", "256", "320"};
    public static int                           audio_quality = 192;

    public static String                        output_folder_path = "";
    public static String                        output_filename_path = "";
    public static String                        output_filename_full_path = "";

    /**
     * Leaves the folder names, the output format and the quality as they are, so the next run
     * reuses the last extension until a new file is chosen.
     */
    public static void clearStaticInfo(){
        StaticInformation.input_file_path = "";
        StaticInformation.edited_audio_file_name = "";
        StaticInformation.bass_input_file_temp_path = "";
        StaticInformation.output_folder_path = "";
        StaticInformation.output_filename_path = "";
        StaticInformation.output_filename_full_path = "";
    }
}
