/*
 * Re-encodes the file at StaticInformation.input_file_path with mobile-ffmpeg into
 * StaticInformation.bass_input_file_temp_path, using the output format and bitrate picked on
 * screen, and lets the user play back, discard, save or accept the result. The two pickers, the
 * output extension, the quality and both paths are shared through static fields of
 * StaticInformation, so other screens see what is set here. setUpViews wires every view on each
 * resume; the process button checks the paths and removes any earlier output before processBass
 * runs ffmpeg on a worker thread. Progress from ffmpeg's statistics callback is posted to the text
 * view, and success re-enables the controls. Playback uses one MediaPlayer field that
 * clearMediaPlayer releases and nulls and playCurrentAudio rebuilds when needed, while a polling
 * thread moves the seek bar.
 */
package my.talteren.audext1;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen holding the picker, processing and playback state for one conversion; most state it reads
 * or writes lives in StaticInformation rather than here.
 */
public class BassProcessing extends AppCompatActivity {

    // ads
    AdView processingAdView;

    // formats
    final int AUDIO_FORMAT_NUMBER = 1;
    /**
     * Picker values run from 1 to the array length, so a picker value minus one indexes
     * StaticInformation.audio_formats_data; AUDIO_FORMAT_NUMBER is the 1-based default.
     */
    NumberPicker audioFormatPicker;
    /**
     * Format name without the leading dot; the dot is added when it is copied into
     * StaticInformation.out_audio_format on a process click.
     */
    private String currentAudioFormat = "mp3";

    /**
     * 1-based default index into StaticInformation.audio_quality_data, whose entries must parse as
     * integers.
     */
    final int AUDIO_QUALITY_DEFAULT_NUMBER = 3;
    NumberPicker audioQualityPicker;

    // processing
    Button processBassButton;

    // editedAudio
    LinearLayout tryAudioLinearLayout;
    Button editedAudioDeleteButton;
    Button editedAudioOkButton;
    Button editedAudioSaveButton;

    // play audio
    long audioCurrentTime = 1;
    /**
     * Both start at 1 so the progress check in processBass, which needs each value above 1, prints
     * nothing until ffmpeg reports a time and a real duration is known.
     */
    long audioDuration = 1;
    /**
     * Replaced by null in clearMediaPlayer and rebuilt in playCurrentAudio, so every use checks
     * for null first.
     */
    MediaPlayer playAudioMediaPlayer = new MediaPlayer();
    ImageButton playAudioButton;
    SeekBar playAudioSeekBar;
    /**
     * Set only for the span of one playCurrentAudio call, so a press that stops playback skips
     * starting it again.
     */
    boolean wasAudioPlaying = false;

    // text
    TextView processingTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        setStatusBarColor(StaticInformation.status_bar_color);

        setContentView(R.layout.activity_bass_processing);

        // The ad itself is requested later, in updateAd from onResume, once the layout exists.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    // ad methods
    private void updateAd() {
        // Runs on every resume, so a fresh ad request is made each time the screen returns.
        processingAdView = findViewById(R.id.processing_ad_view);
        final AdRequest adRequest = new AdRequest.Builder().build();
        processingAdView.loadAd(adRequest);
    }

    private void hideActionBar() {
        getSupportActionBar().hide();
    }


    // status bar
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        // The translucent flag is cleared and the system-bar flag added so that the window, not
        // the system, paints the status bar in the given colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setUpViews runs on every resume, so both pickers return to their defaults and the format
        // and quality stored in StaticInformation are reset each time.
        setUpViews();
        updateAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released only while playing; a stopped or already released player is left
        // as is.
        if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) clearMediaPlayer();
        // Ends any ffmpeg run still going, which processBass sees as the cancelled return code and
        // leaves untouched.
        FFmpeg.cancel();
    }


    // main methods
    private void setUpViews() {
        // AUDIO FORMAT
        audioFormatPicker = findViewById(R.id.audio_format_picker);
        audioFormatPicker.setMinValue(1);
        audioFormatPicker.setMaxValue(StaticInformation.audio_formats_data.length);
        audioFormatPicker.setDisplayedValues(StaticInformation.audio_formats_data);
        audioFormatPicker.setValue(AUDIO_FORMAT_NUMBER);

        // Keeps the field and the shared output extension in step with the picker default, for
        // example ".mp3" when the first entry is "mp3".
        currentAudioFormat = StaticInformation.audio_formats_data[AUDIO_FORMAT_NUMBER - 1];
        StaticInformation.out_audio_format = "." + StaticInformation.audio_formats_data[AUDIO_FORMAT_NUMBER - 1];

        audioFormatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the local field changes here; the shared extension is updated when the
                // process button is pressed.
                currentAudioFormat = StaticInformation.audio_formats_data[newVal-1];
            }
        });

        // AUDIO QUALITY
        audioQualityPicker = findViewById(R.id.audio_quality_picker);
        audioQualityPicker.setMinValue(1);
        audioQualityPicker.setMaxValue(StaticInformation.audio_quality_data.length);
        audioQualityPicker.setDisplayedValues(StaticInformation.audio_quality_data);
        audioQualityPicker.setValue(AUDIO_QUALITY_DEFAULT_NUMBER);

        // The picker's displayed text doubles as the bitrate, so the third entry, once parsed,
        // becomes the number later written as "-b:a <value>k".
        StaticInformation.audio_quality = Integer.parseInt(StaticInformation.audio_quality_data[AUDIO_QUALITY_DEFAULT_NUMBER - 1]);

        audioQualityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                StaticInformation.audio_quality = Integer.parseInt(StaticInformation.audio_quality_data[newVal-1]);
            }
        });

        // EDITED AUDIO
        tryAudioLinearLayout = findViewById(R.id.try_audio_linear_layout);
        Log.d("MyLogs", checkEditedFileCreated() + " is FALSE? !!!!!!!!!!");
        // The try-out controls appear only when an output file from an earlier run already exists
        // at the temp path.
        if(checkEditedFileCreated()) tryAudioLinearLayout.setVisibility(View.VISIBLE);
        else tryAudioLinearLayout.setVisibility(View.INVISIBLE);

        // PROCESSING
        processingTextView = findViewById(R.id.processing_text_view);
        processBassButton = findViewById(R.id.process_bass_button);
        processBassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first so the player does not keep reading the file that is
                // about to be deleted and rewritten.
                if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) clearMediaPlayer();

                MainActivity.createAppFolder();
                // The extension is stored before MainActivity.setTempFilePath runs, and the temp
                // path is checked only afterwards.
                StaticInformation.out_audio_format = "." + currentAudioFormat;
                MainActivity.setTempFilePath();

                // Processing needs both paths to be non-empty and the input file to exist; any
                // failure sends the user back to choose a file.
                if(StaticInformation.input_file_path == null || StaticInformation.input_file_path.isEmpty() ||
                        StaticInformation.bass_input_file_temp_path == null || StaticInformation.bass_input_file_temp_path.isEmpty() || !(new File(StaticInformation.input_file_path)).exists()) {

                    Toast.makeText(BassProcessing.this, getString(R.string.try_to_choose_file), Toast.LENGTH_SHORT).show();

                    // back to MainActivity
                    Intent intent = new Intent(BassProcessing.this, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity, removing this screen from
                    // above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // The earlier output is removed so no stale file stays at the temp path while
                    // ffmpeg writes the new one.
                    deleteEditedFile();
                    processBass();
                }
            }
        });

        // play audio
        playAudioSeekBar = findViewById(R.id.play_audio_seek_bar);
        setSeekBarColor(playAudioSeekBar);
        playAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The polling thread sets progress to the duration when playback ends; with the player
            // stopped, that non-zero value makes this listener reset the player, and the reset to
            // 0 does not trigger it again.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // playback has stopped: reset the player
                if(progress > 0 && playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying() == false) clearMediaPlayer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking applies only while playing, so dragging the bar while stopped has no
                // effect on the next start.
                if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) {
                    int pos = seekBar.getProgress();
                    playAudioMediaPlayer.seekTo(pos);
                }
            }
        });

        // play audio btn
        playAudioButton = findViewById(R.id.play_audio_button);
        playAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCurrentAudio();
            }
        });

        // buttons
        editedAudioDeleteButton = findViewById(R.id.edited_audio_delete_button);
        editedAudioDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) clearMediaPlayer();
                // Hiding both views and deleting the file returns the screen to its state before
                // any processing.
                processingTextView.setVisibility(View.INVISIBLE);
                tryAudioLinearLayout.setVisibility(View.INVISIBLE);
                deleteEditedFile();
            }
        });

        editedAudioOkButton = findViewById(R.id.edited_audio_ok_button);
        editedAudioOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) clearMediaPlayer();
                Intent intent = new Intent(BassProcessing.this, SuccessActivity.class);
                // CLEAR_TASK with NEW_TASK makes SuccessActivity the only activity in a fresh
                // task, so back does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        editedAudioSaveButton = findViewById(R.id.edited_audio_save_button);
        editedAudioSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) clearMediaPlayer();
                // SaveToStorage opens on top of this screen, so back returns here with the output
                // still in place.
                startActivity(new Intent(BassProcessing.this, SaveToStorage.class));
            }
        });
    }

    /**
     * Toggles playback of the output file: a press while playing stops it, any other press starts
     * from the beginning.
     */
    public void playCurrentAudio() {
        if(!checkEditedFileCreated()) return;

        try {
            // Stopping also nulls the player, and the flag set here makes the start branch below
            // skip this call.
            if(playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying()) {
                clearMediaPlayer();
                wasAudioPlaying = true;
            }

            if(!wasAudioPlaying) {
                if(playAudioMediaPlayer == null) {
                    playAudioMediaPlayer = new MediaPlayer();
                    playAudioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            clearMediaPlayer();
                        }
                    });
                }

                // The button shows the stop image while playing; clearMediaPlayer puts the play
                // image back.
                playAudioButton.setBackground(getDrawable(R.drawable.stop_button_bg));

                // Errors from setting the source or preparing are ignored, leaving the later calls
                // to fail inside the outer try.
                try {
                    playAudioMediaPlayer.setDataSource(this, Uri.parse(StaticInformation.bass_input_file_temp_path));
                } catch (Exception e) {  }

                try {
                    playAudioMediaPlayer.prepare();
                } catch (Exception e) {  }

                playAudioMediaPlayer.setLooping(false);
                // The seek bar's range equals the duration, so its progress is a position in the
                // same unit as getCurrentPosition.
                playAudioSeekBar.setMax(playAudioMediaPlayer.getDuration());
                playAudioMediaPlayer.start();

                // Polls the position once a second and copies it to the seek bar, for example a
                // position of 5000 against a maximum of 12000.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int currentPosition = playAudioMediaPlayer.getCurrentPosition();
                        int millisecondMax = playAudioMediaPlayer.getDuration();

                        // The loop ends when the player is nulled, stops, or reaches the duration;
                        // an exception returns at once without the final update.
                        while (playAudioMediaPlayer != null && playAudioMediaPlayer.isPlaying() && currentPosition < millisecondMax) {
                            try {
                                Thread.sleep(1000);
                                currentPosition = playAudioMediaPlayer.getCurrentPosition();
                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {
                                return;
                            }
                            playAudioSeekBar.setProgress(currentPosition);
                        }
                        // Setting the bar to its maximum leads onProgressChanged to reset the
                        // player once playback has stopped.
                        playAudioSeekBar.setProgress(millisecondMax);
                    }
                }).start();
            }

            // Cleared on every call so the next press is treated as a start again.
            wasAudioPlaying = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False for a null or empty temp path, otherwise whether a file exists there.
     */
    private boolean checkEditedFileCreated() {
        if(StaticInformation.bass_input_file_temp_path == null || StaticInformation.bass_input_file_temp_path.isEmpty()) return false;
        return (new File(StaticInformation.bass_input_file_temp_path)).exists();
    }

    /**
     * The temp path must be non-null here, because constructing a File from null throws.
     */
    private void deleteEditedFile() {
        File file = new File(StaticInformation.bass_input_file_temp_path);
        if(file.exists()) file.delete();
    }

    /**
     * Disables the controls, runs ffmpeg on a worker thread and reports progress; the controls
     * come back only on success.
     */
    private void processBass() {
        processingTextView.setVisibility(View.VISIBLE);

        setProcessingClickable(false);

        // The callback updates audioCurrentTime and posts the text through textViewSetText,
        // because updating the view must happen on the UI thread.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                audioCurrentTime = newStatistics.getTime();
                // Values at the placeholder or at or beyond the duration print nothing; for
                // example a time of 30000 against a duration of 120000 gives 0.25, shown as 25%.
                if(audioCurrentTime > 1 && audioDuration > 1 && audioCurrentTime < audioDuration) {
                    double percentPos = audioCurrentTime / (double)audioDuration;
                    percentPos *= 100;

                    int percent = (int)percentPos;
                    if(percent > 100) percent = 100;

                    String processingString = getResources().getString(R.string.processing) + " " + percent + "%";
                    textViewSetText(processingTextView, processingString);
                }
            }
        });

        // Probed on the calling thread before the worker starts, so the duration is known when the
        // first statistics arrive.
        MediaInformation info = FFmpeg.getMediaInformation(StaticInformation.input_file_path);
        // A file that ffprobe can't read keeps the placeholder; ffmpeg then fails on it below.
        if (info != null && info.getDuration() != null) audioDuration = info.getDuration();

        // ffmpeg runs off the UI thread; FFmpeg.execute blocks until the command ends, after which
        // the return code and output are read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> argsList = new LinkedList<>();

                argsList.add("-i");
                argsList.add(StaticInformation.input_file_path);

                // The bitrate comes from the picker; a value of 128, for example, becomes "-b:a
                // 128k".
                argsList.add("-b:a");
                argsList.add(StaticInformation.audio_quality + "k");

                // Stores the title tag as the edited file name with a trailing space; the output
                // container follows from the extension of the temp path.
                argsList.add("-metadata"); argsList.add("title=" + StaticInformation.edited_audio_file_name + " ");
                argsList.add(StaticInformation.bass_input_file_temp_path);

                // The arguments are passed as a separate array, so paths with spaces need no
                // quoting.
                FFmpeg.execute(argsList.toArray(new String[argsList.size()]));

                int rc = FFmpeg.getLastReturnCode();
                String output = FFmpeg.getLastCommandOutput();

                if (rc == 0) {
                    Log.i("mobile-ffmpeg", "Command execution completed successfully.");

                    String processingString = getString(R.string.processing) + " " + getString(R.string.percent_success);
                    textViewSetText(processingTextView, processingString);

                    // Re-enables the controls and shows the try-out layout; a cancelled run leaves
                    // them disabled.
                    setProcessingClickable(true);

                } else if (rc == 255) {
                    // cancelled: nothing to do
                } else {
                    Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and output=%s.", rc, output));

                    // back to MainActivity
                    Intent intent = new Intent(BassProcessing.this, MainActivity.class);
                    // On failure the screen hands control back to MainActivity, as the path check
                    // does before processing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * Posted to the UI thread because the worker in processBass calls it; the try-out layout's
     * visibility follows the flag.
     */
    private void setProcessingClickable(boolean clickable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processBassButton.setClickable(clickable);
                audioQualityPicker.setEnabled(clickable);
                audioFormatPicker.setEnabled(clickable);

                if(clickable) tryAudioLinearLayout.setVisibility(View.VISIBLE);
                else tryAudioLinearLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Lets the worker thread and statistics callback set text by posting the change to the UI
     * thread.
     */
    private void textViewSetText(final TextView tv, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(text);
            }
        });
    }

    /**
     * SRC_IN keeps each drawable's shape and replaces its colour with white.
     */
    private void setSeekBarColor(SeekBar seekBar) {
        seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * stop is called before release, and the field is nulled so every other method sees no player
     * until playCurrentAudio builds one.
     */
    private void clearMediaPlayer(){
        if(playAudioMediaPlayer != null) {
            playAudioMediaPlayer.stop();
            playAudioMediaPlayer.release();
        }
        // Resetting the bar to 0 does not retrigger onProgressChanged's reset, since that requires
        // progress above 0.
        playAudioMediaPlayer = null;
        playAudioSeekBar.setProgress(0);
        playAudioButton.setBackground(getDrawable(R.drawable.play_button_bg));
    }

}
