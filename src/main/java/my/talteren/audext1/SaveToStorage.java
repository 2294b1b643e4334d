/*
 * Lets the user pick a target folder and type a file name, checks the name on every edit against
 * that folder and the shared output extension, then copies the temporary processed file there and
 * opens SuccessActivity. The chosen folder, the typed name and the resulting full path are written
 * to StaticInformation, where SuccessActivity reads them. The save button is visible only while
 * the name is non-empty and no file exists at the built path, so a tap uses the path stored by the
 * latest passing check.
 */
package my.talteren.audext1;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SaveToStorage extends AppCompatActivity {

    Button                          chooseFolderToSaveButton;
    TextView                        fileNameChecker;
    EditText                        fileNameEditText;
    Button                          saveFileOkButton;

    /**
     * Cap applied by the LengthFilter to the typed name only; the extension is added afterwards
     * and does not count toward the 70 characters.
     */
    private final int               FILE_NAME_MAX_LENGTH = 70;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        setStatusBarColor(StaticInformation.status_bar_color);

        setContentView(R.layout.activity_save_to_storage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUpViews();
    }

    private void hideActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    private void setStatusBarColor(int color){
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    private void setUpViews() {
        chooseFolderToSaveButton = findViewById(R.id.choose_folder_to_save_button);
        saveFileOkButton = findViewById(R.id.save_file_ok_button);
        fileNameEditText = findViewById(R.id.file_name_edit_text);
        fileNameChecker = findViewById(R.id.file_name_checker);

        // Both start hidden on each resume; the name field comes back only when a folder is known,
        // and the save button only after a name passes the check.
        saveFileOkButton.setVisibility(View.GONE);
        fileNameEditText.setVisibility(View.GONE);

        // Drops a trailing character that is not allowed in file names
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int ostart, int oend, Spanned dest, int dstart, int dend) {
                if (source.length() < 1){
                    return null;
                }
                String restrictedChars = "?:\"*|/\\<>";
                // Only the last character of the new text is tested, which matches typing one key
                // at a time; typing a then ? keeps a and drops the ?. Returning null keeps the
                // input unchanged.
                int cursorPlace = source.length() - 1;
                if (restrictedChars.indexOf(source.charAt(cursorPlace))>-1) {
                    return source.subSequence(0, source.length() - 1);
                }
                return null;
            }
        };

        // Filters run in array order, so restricted characters are removed before the 70-character
        // cap is applied.
        fileNameEditText.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(FILE_NAME_MAX_LENGTH) });

        // A folder chosen earlier is shown again after a resume, together with the name field and
        // the checker text.
        if (StaticInformation.output_folder_path != null && !StaticInformation.output_folder_path.isEmpty()){
            chooseFolderToSaveButton.setText(StaticInformation.output_folder_path);
            chooseFolderToSaveButton.setSelected(true);
            fileNameEditText.setVisibility(View.VISIBLE);
            fileNameChecker.setVisibility(View.VISIBLE);
        } else {
            chooseFolderToSaveButton.setText(getString(R.string.choose_folder_to_save));
            chooseFolderToSaveButton.setSelected(false);
            fileNameEditText.setVisibility(View.GONE);
            fileNameChecker.setVisibility(View.GONE);
        }

        fileNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit rebuilds the full path from folder, typed name and the extension set
                // in MainActivity; for example, folder /storage/Music and name mix give
                // /storage/Music/mix.mp3.
                StaticInformation.output_filename_path = s.toString();
                String fullPath = StaticInformation.output_folder_path + "/" + StaticInformation.output_filename_path + StaticInformation.out_audio_format;

                if (s.length() < 1) {
                    fileNameChecker.setTextColor(Color.parseColor("#ff4c4c"));
                    fileNameChecker.setText(getString(R.string.file_name_couldnt_be_empty));
                    saveFileOkButton.setVisibility(View.GONE);
                } else {

                    // A name already used in the folder hides the save button; the full path is
                    // stored only in the branch below, where no file exists.
                    if (checkFilePathExists(fullPath)) {
                        fileNameChecker.setTextColor(Color.parseColor("#ff4c4c"));
                        fileNameChecker.setText(getString(R.string.file_already_exists));
                        saveFileOkButton.setVisibility(View.GONE);
                    } else {
                        fileNameChecker.setTextColor(Color.parseColor("#29d87e"));
                        fileNameChecker.setText(fullPath);
                        saveFileOkButton.setVisibility(View.VISIBLE);
                        StaticInformation.output_filename_full_path = fullPath;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chooseFolderToSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseFolderPath();
            }
        });

        saveFileOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a copy, the toast shows the MIME type derived from the destination's
                // extension, which can be null.
                if (copyFileOrDirectory( StaticInformation.bass_input_file_temp_path, StaticInformation.output_filename_full_path)) {
                    Toast.makeText(SaveToStorage.this, getMimeType(StaticInformation.output_filename_full_path), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up the extension found by MimeTypeMap in Android's own table and returns null when
     * there is none or it is not known.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private boolean checkFilePathExists(String path){
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    // Copies the file (or directory contents), then opens the success screen; false when it failed
    private boolean copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir);
            // A directory source is copied entry by entry through recursive calls; a file source
            // goes straight to copyFile.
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

            // This is reached only if the copy did not throw. After a failed copy a stack trace is
            // printed, an error is shown and this screen stays.
            Intent intent = new Intent(this, SuccessActivity.class);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.file_is_not_saved), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Creates missing parent folders and the destination file, then copies with one channel
     * transfer; an IOException propagates to copyFileOrDirectory, which shows the not-saved
     * message.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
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

    public void chooseFolderPath() {
        // Here the first withFilter flag is true, the folder mode of the picker, so fpath is the
        // folder that the typed name is joined to.
        new ChooserDialog(this)
                .withFilter(true, false, "mp3", "wav", "wma")
                .withStartFile("")
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String fpath, File file) {
                        Toast.makeText(SaveToStorage.this, "FILE: " + fpath, Toast.LENGTH_SHORT).show();
                        chooseFolderToSaveButton.setText(fpath);
                        chooseFolderToSaveButton.setSelected(true);
                        fileNameEditText.setVisibility(View.VISIBLE);
                        fileNameChecker.setVisibility(View.VISIBLE);
                        // Must be set before the replace below, because that text change reruns
                        // onTextChanged, which builds the path from this folder.
                        StaticInformation.output_folder_path = fpath;
                        // A name typed before is checked again, now in this folder.
                        fileNameEditText.getText().replace(0, fileNameEditText.length(), fileNameEditText.getText().toString());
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
}
