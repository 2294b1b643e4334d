/*
 * Robolectric tests that walk the app's screens (choosing a file in MainActivity, converting it in
 * BassProcessing, saving it through SaveToStorage or SuccessActivity) and drive their real views
 * and dialogs. The ffmpeg and ffprobe programs on the host create the input audio and inspect what
 * the app writes. Paths and settings pass between screens through static fields of
 * StaticInformation, which are reset before each test. Background conversions are waited for by
 * polling while idling the main looper, so results posted from other threads reach the views.
 */
package my.talteren.audext1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Every input file the tests make, and the app's AudExtFormat01 and EditedAudExt folders, live
     * under this directory.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        // Static fields outlive each test's activities; without this reset a path or bitrate
        // chosen in one test would leak into the next.
        StaticInformation.clearStaticInfo();
    }

    /**
     * No permissions are granted here, unlike startMain, so the activity's request for both
     * storage permissions is what gets recorded.
     */
    @Test
    public void startShowsTheScreenAndAsksForStorage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(main.getString(R.string.choose_file), ((TextView) main.findViewById(R.id.choose_file_button)).getText());
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(StaticInformation.status_bar_color, main.getWindow().getStatusBarColor());
        assertEquals(MainActivity.REQUEST_READ_WRITE_STORAGE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * The text file checks that the chooser lists only audio files; song.wav gives "Format
     * song.wav" in both app folders.
     */
    @Test
    public void pickingAFileSetsThePathsAndCancelChangesNothing() throws Exception {
        File input = tone("song.wav", 1);
        Files.createFile(new File(storage, "notes.txt").toPath());
        MainActivity main = startMain();

        // Cancelling the first dialog and idling the looper lets the cancel listener run; the
        // input path must stay empty.
        main.findViewById(R.id.choose_file_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", StaticInformation.input_file_path);

        main.findViewById(R.id.choose_file_button).performClick();
        assertFalse(entries().contains("notes.txt"));
        choose("song.wav");

        assertEquals(input.getAbsolutePath(), ((TextView) main.findViewById(R.id.choose_file_button)).getText().toString());
        assertEquals(R.drawable.button_activated_shape, resId(main.findViewById(R.id.choose_file_ok_button).getBackground()));
        assertTrue(new File(storage, "AudExtFormat01").isDirectory());
        assertTrue(new File(storage, "EditedAudExt").isDirectory());
        assertEquals(".wav", StaticInformation.out_audio_format);
        assertEquals(storage + "/AudExtFormat01/Format song.wav", StaticInformation.bass_input_file_temp_path);
        assertEquals(storage + "/EditedAudExt/Format song.wav", StaticInformation.output_filename_full_path);
    }

    /**
     * The first click has no file yet, so it only shows a toast and starts nothing.
     */
    @Test
    public void okNeedsAChosenFile() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.choose_file_ok_button).performClick();
        assertEquals(main.getString(R.string.please_choose_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        pick(main, tone("song.wav", 1));
        main.findViewById(R.id.choose_file_ok_button).performClick();
        assertEquals(BassProcessing.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Picker values count from 1, so the displayed label is displayedValues[value - 1]: value 1 is
     * "mp3" and value 3 is "192".
     */
    @Test
    public void pickersOfferTheFormatsAndBitrates() throws Exception {
        BassProcessing bass = openBassProcessing(tone("song.wav", 1));
        NumberPicker format = bass.findViewById(R.id.audio_format_picker);
        NumberPicker quality = bass.findViewById(R.id.audio_quality_picker);

        assertArrayEquals(new String[]{"mp3", "wav", "wma", "m4a", "flac", "aac", "ogg"}, format.getDisplayedValues());
        assertEquals(7, format.getMaxValue());
        assertEquals("mp3", format.getDisplayedValues()[format.getValue() - 1]);
        assertArrayEquals(new String[]{"96", "128", "192", "256", "320"}, quality.getDisplayedValues());
        assertEquals(5, quality.getMaxValue());
        assertEquals("192", quality.getDisplayedValues()[quality.getValue() - 1]);

        // Value 4 shows "256", which the picker listener stores as the bitrate 256.
        select(quality, 4);
        assertEquals(256, StaticInformation.audio_quality);
    }

    /**
     * Format value 7 is "ogg" and quality value 2 is "128", so ffprobe should report a 128000
     * bit/s ogg file of about 3 seconds titled "Format song".
     */
    @Test
    public void processWritesTheChosenFormatAndBitrate() throws Exception {
        BassProcessing bass = openBassProcessing(tone("song.wav", 3));
        select(bass.findViewById(R.id.audio_format_picker), 7);
        select(bass.findViewById(R.id.audio_quality_picker), 2);

        process(bass);

        File output = new File(storage, "AudExtFormat01/Format song.ogg");
        String probe = run("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=bit_rate:stream_tags=title",
                "-of", "default=nw=1", output.getPath());
        assertTrue(probe, probe.contains("format_name=ogg") && probe.contains("bit_rate=128000")
                && probe.contains("TAG:title=Format song"));
        // The regex keeps only the number after "duration=" in ffprobe's key=value lines.
        assertEquals(3.0, Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1")), 0.1);
        assertEquals(View.VISIBLE, bass.findViewById(R.id.try_audio_linear_layout).getVisibility());
    }

    /**
     * The missing input is found as soon as the button is clicked, since the toast and redirect
     * are asserted without awaiting.
     */
    @Test
    public void processWithTheInputGoneGoesBack() throws Exception {
        File input = tone("song.wav", 1);
        BassProcessing bass = openBassProcessing(input);
        assertTrue(input.delete());

        bass.findViewById(R.id.process_bass_button).performClick();

        assertEquals(bass.getString(R.string.try_to_choose_file), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(bass).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The video file has a picture but no audio stream and the .mp3 holds plain text; ffmpeg fails
     * on both, and each run starts from a fresh MainActivity.
     */
    @Test
    public void failingFfmpegGoesBack() throws Exception {
        File video = new File(storage, "video.m4a");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=32x32", "-f", "mp4", video.getPath());
        File text = new File(storage, "notes.mp3");
        Files.write(text.toPath(), "no audio".getBytes());

        for (File input : new File[]{video, text}) {
            BassProcessing bass = openBassProcessing(input);
            bass.findViewById(R.id.process_bass_button).performClick();

            // peek leaves the intent in place for the assertion below, which then consumes it.
            await(() -> shadowOf(bass).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(bass).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, FFmpeg.getLastReturnCode());
        }
    }

    /**
     * A 900-second stereo flac keeps ffmpeg busy long enough for the activity to be destroyed
     * mid-conversion.
     */
    @Test
    public void leavingDuringAConversionStopsFfmpeg() throws Exception {
        File input = new File(storage, "long.flac");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=900", "-ac", "2", input.getPath());
        ActivityController<BassProcessing> controller = bassController(input);
        BassProcessing bass = controller.get();
        TextView text = bass.findViewById(R.id.processing_text_view);

        bass.findViewById(R.id.process_bass_button).performClick();
        // Waits until at least one progress report has been shown as "<processing> N%", so ffmpeg
        // is surely running.
        await(() -> text.getText().toString().matches(bass.getString(R.string.processing) + " \\d+%"));
        controller.pause().stop().destroy();

        // The ffmpeg stub returns 255 for a cancelled run, so this shows that destroying the
        // activity cancelled the conversion; no screen may be started afterwards.
        await(() -> FFmpeg.getLastReturnCode() == 255);
        assertNull(shadowOf(bass).getNextStartedActivity());
    }

    /**
     * ShadowMediaPlayer needs media info for the exact data source before playback: 1000 ms long
     * and prepared with no delay.
     */
    @Test
    public void playStartsAndStopsThePreview() throws Exception {
        BassProcessing bass = openBassProcessing(tone("song.wav", 1));
        process(bass);
        DataSource source = DataSource.toDataSource(bass, Uri.parse(StaticInformation.bass_input_file_temp_path));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        View play = bass.findViewById(R.id.play_audio_button);

        play.performClick();
        assertTrue(bass.playAudioMediaPlayer.isPlaying());
        assertEquals(source, shadowOf(bass.playAudioMediaPlayer).getDataSource());
        assertEquals(R.drawable.stop_button_bg, resId(play.getBackground()));

        // The second click must release the player and clear the field, not merely pause it.
        play.performClick();
        assertNull(bass.playAudioMediaPlayer);
        assertEquals(R.drawable.play_button_bg, resId(play.getBackground()));
    }

    /**
     * With the default picker values the output is the mp3 file in the temporary folder.
     */
    @Test
    public void deleteDiscardsTheConvertedFile() throws Exception {
        BassProcessing bass = openBassProcessing(tone("song.wav", 1));
        process(bass);

        bass.findViewById(R.id.edited_audio_delete_button).performClick();

        assertFalse(new File(storage, "AudExtFormat01/Format song.mp3").exists());
        assertEquals(View.INVISIBLE, bass.findViewById(R.id.try_audio_linear_layout).getVisibility());
        assertEquals(View.INVISIBLE, bass.findViewById(R.id.processing_text_view).getVisibility());
    }

    /**
     * The empty file already taking "Format song.mp3" makes the app save as "Format(1) song.mp3".
     */
    @Test
    public void okSavesToTheDefaultFolder() throws Exception {
        BassProcessing bass = openBassProcessing(tone("song.wav", 1));
        Files.createFile(new File(storage, "EditedAudExt/Format song.mp3").toPath());
        process(bass);

        bass.findViewById(R.id.edited_audio_ok_button).performClick();
        // Restarting SuccessActivity checks that coming back to it starts no other screen.
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, shadowOf(bass).getNextStartedActivity())
                .setup().pause().stop().restart().start().resume().get();

        assertNull(shadowOf(success).getNextStartedActivity());
        File saved = new File(storage, "EditedAudExt/Format(1) song.mp3");
        assertTrue(saved.length() > 0);
        assertEquals(success.getString(R.string.file_is_saved), ((TextView) success.findViewById(R.id.success_text_view)).getText());
        assertEquals(success.getString(R.string.location) + " " + saved.getPath(),
                ((TextView) success.findViewById(R.id.location_text_view)).getText());
        // The temporary folder must be emptied once the file is saved.
        assertEquals(0, new File(storage, "AudExtFormat01").list().length);
        File copy = new File(storage, "copy");
        // Copying the whole EditedAudExt folder must carry both files, including the empty one,
        // with matching sizes.
        MainActivity.copyFileOrDirectory(saved.getParent(), copy.getPath());
        assertTrue(new File(copy, "Format song.mp3").isFile());
        assertEquals(saved.length(), new File(copy, saved.getName()).length());

        // Without the intent from BassProcessing, SuccessActivity shows a toast and returns to
        // MainActivity.
        SuccessActivity empty = Robolectric.buildActivity(SuccessActivity.class).setup().get();
        assertEquals(empty.getString(R.string.try_to_choose_file), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveAsChecksTheNameAndCopiesThere() throws Exception {
        File folder = new File(storage, "Music");
        assertTrue(folder.mkdir());
        Files.createFile(new File(folder, "taken.mp3").toPath());
        BassProcessing bass = openBassProcessing(tone("song.wav", 1));
        process(bass);

        bass.findViewById(R.id.edited_audio_save_button).performClick();
        Intent saveAs = shadowOf(bass).getNextStartedActivity();
        assertEquals(SaveToStorage.class.getName(), saveAs.getComponent().getClassName());
        SaveToStorage save = Robolectric.buildActivity(SaveToStorage.class, saveAs).setup().get();
        // No entries given, so the chooser's starting folder is confirmed as it stands.
        chooseFolder(save);

        EditText name = save.findViewById(R.id.file_name_edit_text);
        TextView checker = save.findViewById(R.id.file_name_checker);
        View ok = save.findViewById(R.id.save_file_ok_button);
        // Setting "x" first makes the change to "" a real edit, so the empty-name message is
        // shown.
        name.setText("x");
        name.setText("");
        assertEquals(save.getString(R.string.file_name_couldnt_be_empty), checker.getText().toString());
        assertEquals(View.GONE, ok.getVisibility());
        // taken.mp3 exists only in Music, so the name is accepted until that folder is chosen.
        name.setText("taken");
        assertEquals(View.VISIBLE, ok.getVisibility());
        chooseFolder(save, "Music/");
        assertEquals(save.getString(R.string.file_already_exists), checker.getText().toString());
        assertEquals(View.GONE, ok.getVisibility());
        // ':' and '*' are removed as they are typed, leaving "mix", and the checker then shows the
        // full target path.
        name.setText("mix:");
        name.append("*");
        assertEquals("mix", name.getText().toString());
        File target = new File(folder, "mix.mp3");
        assertEquals(target.getPath(), checker.getText().toString());
        assertEquals(View.VISIBLE, ok.getVisibility());

        ok.performClick();
        // The saved file must hold the same bytes as the converted file; the toast shows its MIME
        // type.
        assertArrayEquals(Files.readAllBytes(new File(StaticInformation.bass_input_file_temp_path).toPath()), Files.readAllBytes(target.toPath()));
        assertEquals("audio/mpeg", ShadowToast.getTextOfLatestToast());
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, shadowOf(save).getNextStartedActivity()).setup().get();
        assertEquals(success.getString(R.string.location) + " " + target.getPath(),
                ((TextView) success.findViewById(R.id.location_text_view)).getText());

        // A second save from the same SaveToStorage screen must fail with a toast and start
        // nothing.
        chooseFolder(save, "Music/");
        name.setText("again");
        ok.performClick();
        assertEquals(save.getString(R.string.file_is_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void afterSavingStartAgainOrExit() {
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class).setup().get();
        // Discards the MainActivity redirect that an intent-less SuccessActivity starts, so the
        // next intent read is the button's.
        shadowOf(success).getNextStartedActivity();

        success.findViewById(R.id.create_new_file_button).performClick();
        Intent intent = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flags clear the old task, so MainActivity starts with no earlier screen behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());

        success.findViewById(R.id.exit_button).performClick();
        assertTrue(success.isFinishing());
    }

    /**
     * Granting both storage permissions first lets MainActivity create its folders and use the
     * file chooser.
     */
    private MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void pick(MainActivity main, File input) {
        main.findViewById(R.id.choose_file_button).performClick();
        choose(input.getName());
    }

    /** Opens the folder chooser, taps these entries and confirms the folder shown. */
    private void chooseFolder(SaveToStorage save, String... entries) {
        // ChooserDialog adds its positive button only in folder-only mode; idling the looper runs
        // what that click posts.
        save.findViewById(R.id.choose_folder_to_save_button).performClick();
        for (String entry : entries) choose(entry);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BassProcessing openBassProcessing(File input) {
        return bassController(input).get();
    }

    /**
     * Returns the controller so a test can drive BassProcessing's lifecycle; the intent
     * MainActivity started is passed on as the screen's starting intent.
     */
    private ActivityController<BassProcessing> bassController(File input) {
        MainActivity main = startMain();
        pick(main, input);
        main.findViewById(R.id.choose_file_ok_button).performClick();
        return Robolectric.buildActivity(BassProcessing.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * The text shows "<processing> <percent_success>" only when the conversion has finished.
     */
    private void process(BassProcessing bass) throws Exception {
        TextView text = bass.findViewById(R.id.processing_text_view);
        String done = bass.getString(R.string.processing) + " " + bass.getString(R.string.percent_success);
        bass.findViewById(R.id.process_bass_button).performClick();
        await(() -> done.equals(text.getText().toString()));
    }

    /** Taps the chooser dialog's entry with this text. */
    private void choose(String entry) {
        // Position and id are both the entry's index in the chooser's adapter; no view is passed,
        // since ChooserDialog's item listener uses only the position.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        int position = entries().indexOf(entry);
        list.performItemClick(null, position, position);
    }

    /**
     * Labels follow ChooserDialog: ".." for the parent, "name/" for a folder and the bare name for
     * a file, which is why folders are chosen as "Music/".
     */
    private List<String> entries() {
        Adapter adapter = ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) entries.add((String) adapter.getItem(i));
        return entries;
    }

    /** Turns the picker the way a finger does, a step at a time, until it shows this value. */
    private void select(NumberPicker picker, int value) {
        // A negative scroll raises the value; each step is a third of the picker's height, and the
        // assertion fails if 10 steps do not reach the value.
        for (int i = 0; i < 10 && picker.getValue() != value; i++) {
            picker.scrollBy(0, (picker.getValue() < value ? -1 : 1) * picker.getHeight() / 3);
        }
        assertEquals(value, picker.getValue());
    }

    /**
     * Polls up to 600 times, 50 ms apart (about 30 seconds), idling the main looper each time so
     * UI updates posted from background threads run before the condition is checked again.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more makes a timeout fail the test rather than pass silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Uses ffmpeg's lavfi sine source; the container comes from the file name's extension.
     */
    private File tone(String name, int seconds) throws Exception {
        File file = new File(storage, name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=" + seconds, file.getPath());
        return file;
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output so one read drains everything the process
        // prints.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the process; a nonzero
        // exit fails with that output as the message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * Robolectric records which resource a drawable was built from, letting tests check which
     * background a view was given.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
