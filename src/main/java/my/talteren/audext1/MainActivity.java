/*
 * Lets the user pick an input audio file and prepares the shared state in StaticInformation that
 * the later screens read. The picker callback stores the path, creates the work and output folders
 * (emptying the work folder), takes the output extension from the input, and then derives a unique
 * output name and the temporary work path. The extension step comes before the name step because
 * the name is built with that extension. The OK button opens BassProcessing only once a path is
 * set. The static folder and copy helpers are also called from SuccessActivity.
 */
package my.talteren.audext1;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to requestPermissions, one for each set of missing storage permissions
     * asked for in getReadWritePermissions.
     */
    public static int                                   REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static int                                   REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    public static int                                   REQUEST_READ_WRITE_STORAGE = 3;

    Button                                              chooseFileButton;
    Button                                              chooseFileOkButton;

    AdView                                              mainAdView;

    /**
     * Result of the latest permission check, set in onCreate and again on each tap of the
     * choose-file button; a check that has to show a request returns false, because the grant
     * arrives later.
     */
    Boolean                                             isPermissionsGranted = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        setStatusBarColor(StaticInformation.status_bar_color);

        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Asks for storage access as soon as the screen is created, so the request is usually
        // answered before the first tap.
        isPermissionsGranted = getReadWritePermissions();
    }

    /**
     * Called from onResume, so a new ad request is made each time the screen comes back.
     */
    private void updateAd(){
        mainAdView = findViewById(R.id.main_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mainAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are bound again on every resume, so the button shows a path chosen earlier, or the
        // prompt again after SuccessActivity cleared the shared paths.
        setUpViews();

        updateAd();
    }

    private void hideActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    /**
     * Clearing translucent status and asking the window to draw system bar backgrounds is needed
     * for setStatusBarColor to take effect.
     */
    private void setStatusBarColor(int color){
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    // Returns true only when both storage permissions are already granted; otherwise requests the missing ones.
    private boolean getReadWritePermissions(){
        // Starts false, so any call that has to request a permission returns false even if the
        // user grants it right away.
        Boolean isPermissionsGranted = false;

        // Runtime permissions exist from API 23; below it storage access is granted at install, so
        // the result is true.
        if (Build.VERSION.SDK_INT >= 23) {

            boolean readGranted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writeGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (readGranted && writeGranted){
                isPermissionsGranted = true;
            } else if (writeGranted) {
                String[] mPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(mPermissions, REQUEST_READ_EXTERNAL_STORAGE);
            } else if (readGranted) {
                String[] mPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(mPermissions, REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                String[] mPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(mPermissions, REQUEST_READ_WRITE_STORAGE);
            }
        } else {
            isPermissionsGranted = true;
        }
        return isPermissionsGranted;
    }

    private void setUpViews(){
        chooseFileButton = findViewById(R.id.choose_file_button);
        chooseFileOkButton = findViewById(R.id.choose_file_ok_button);

        // A non-empty shared path means a file was already chosen; the button shows that path and
        // the OK button gets the active look.
        if (StaticInformation.input_file_path != null && !StaticInformation.input_file_path.isEmpty()){
            chooseFileButton.setText(StaticInformation.input_file_path);
            chooseFileButton.setSelected(true);
            chooseFileOkButton.setBackground(getDrawable(R.drawable.button_activated_shape));
        } else {
            chooseFileButton.setText(getString(R.string.choose_file));
            chooseFileButton.setSelected(false);
            chooseFileOkButton.setBackground(getDrawable(R.drawable.button_shape));
        }

        chooseFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again on each tap; when a request dialog has to be shown, the picker is
                // not opened, and the user taps again after granting.
                isPermissionsGranted = getReadWritePermissions();
                if (isPermissionsGranted){
                    chooseFilePath();
                }
            }
        });

        chooseFileOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next screen reads the input from StaticInformation, so it is not started
                // without a path.
                if (StaticInformation.input_file_path != null && !StaticInformation.input_file_path.isEmpty()) {
                    Intent intent = new Intent(MainActivity.this, BassProcessing.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.please_choose_file),Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void chooseFilePath() {
        // The first withFilter flag is false here and true in the folder picker of SaveToStorage,
        // so this picker selects files, listed only with these audio extensions.
        new ChooserDialog(this)
                .withFilter(false, false, "mp3", "wav", "wma", "m4a", "flac", "aac", "ogg")
                .withStartFile("")
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String fpath, File file) {
                        StaticInformation.input_file_path = fpath;

                        // createAppFolder empties the work folder, so a temp file left by an
                        // earlier choice is removed before a new temp path is planned; setExt must
                        // run before setTempFilePath, which builds names with the new extension.
                        createAppFolder();
                        createEditedAudioFolder();
                        setExt(fpath);
                        setTempFilePath();

                        chooseFileOkButton.setBackground(getDrawable(R.drawable.button_activated_shape));
                        chooseFileButton.setText(fpath);
                        chooseFileButton.setSelected(true);
                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d("CANCEL","CANCEL");
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }

    /**
     * Makes the work folder under external storage, or deletes what it holds when it already
     * exists, so each new file choice starts with an emptied work folder.
     */
    public static void createAppFolder() {
        File folderMain = new File(Environment.getExternalStorageDirectory(), StaticInformation.folder_main);
        if (!folderMain.exists()) {
            folderMain.mkdirs();
        } else {
            deletePreviousFiles(folderMain);
        }
    }

    /**
     * Unlike createAppFolder, this keeps existing files; setAudioFileNames looks at them to find a
     * name not yet taken.
     */
    public static void createEditedAudioFolder(){
        File appFolder = new File(Environment.getExternalStorageDirectory(), StaticInformation.edited_audio_folder);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
    }

    public static void deletePreviousFiles(File appFolder){
        String[] children = appFolder.list();
        // Only direct entries are deleted; a subdirectory that still holds files stays, since
        // File.delete does not remove non-empty directories.
        for (int i = 0; i < children.length; i++) {
            new File(appFolder, children[i]).delete();
        }
    }

    /**
     * The output name is worked out first, then the temp file gets the same name and extension
     * inside the work folder, for example AudExtFormat01/Format song.mp3 under external storage.
     */
    public static void setTempFilePath() {
        setAudioFileNames();
        StaticInformation.bass_input_file_temp_path = Environment.getExternalStorageDirectory().toString() + "/" + StaticInformation.folder_main + "/" + StaticInformation.edited_audio_file_name + StaticInformation.out_audio_format;
    }

    // Picks the first output name that does not exist yet: "Format name", "Format(1) name", ...
    public static void setAudioFileNames() {
        File cacheInputFile = new File(StaticInformation.input_file_path);
        String audioFileName = cacheInputFile.getName();
        int pos = audioFileName.indexOf(".");
        // Strips only the last extension, and only when the first dot is not the first character:
        // song.live.mp3 gives song.live, while .hidden stays as it is.
        if (pos > 0) {
            audioFileName = audioFileName.substring(0, audioFileName.lastIndexOf("."));
        }

        createEditedAudioFolder();

        File appFolder = new File(Environment.getExternalStorageDirectory(), StaticInformation.edited_audio_folder);

        String newFileName = StaticInformation.EDITED_AUDIO_PREFIX + " " + audioFileName;
        String newFileFullPath = appFolder.getAbsolutePath() + "/" + newFileName + StaticInformation.out_audio_format;
        File newFile = new File(newFileFullPath);
        int counter = 0;
        // Existence is checked in the output folder, not the work folder; if Format song.mp3 is
        // there, Format(1) song.mp3 is tried, then Format(2) song.mp3, and so on.
        while (newFile.exists()) {
            counter++;
            newFileName = StaticInformation.EDITED_AUDIO_PREFIX + "(" + counter + ") " + audioFileName;
            newFileFullPath = appFolder.getAbsolutePath() + "/" + newFileName + StaticInformation.out_audio_format;
            newFile = new File(newFileFullPath);
        }

        // The name feeds the temp path, and the full path is the save target SuccessActivity
        // copies to unless SaveToStorage replaces it with a typed name.
        StaticInformation.edited_audio_file_name = newFileName;
        StaticInformation.output_filename_full_path = newFileFullPath;
    }

    /**
     * Takes the text after the last dot of the whole path, lower-cased, as the output extension
     * and stores it with a leading dot; for example, /music/Song.FLAC gives .flac.
     */
    public static void setExt(String fpath){
        String out_audio_format = StaticInformation.out_audio_format;

        int pos = fpath.lastIndexOf(".");
        if (pos > 0) {
            out_audio_format = fpath.substring(pos + 1);
            out_audio_format = out_audio_format.toLowerCase();
        }

        StaticInformation.out_audio_format = "." + out_audio_format;
    }

    /**
     * Entries of a source directory are copied into dst under their own names. Any exception is
     * printed and swallowed, so the caller gets no failure signal.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir);
            // Each entry is copied through a recursive call, so nested directories end up at the
            // same relative path under dst.
            if (src.isDirectory()) {
                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = (new File(dst, files[i]).getPath());
                    copyFileOrDirectory(src1, dst1);
                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent folders and the destination file, then copies source.size() bytes
     * from position 0 with one channel transfer; FileOutputStream truncates an existing
     * destination, so its old contents are replaced.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
