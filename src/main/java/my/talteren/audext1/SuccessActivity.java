/*
 * Completes a save and shows where the file went. On its first resume it copies the temporary work
 * file to output_filename_full_path, shows that path, empties the work folder once the output
 * exists, and resets the shared paths. The isFileSaved flag limits later resumes to loading an ad.
 * When the temporary file is missing, a message is shown and MainActivity is started.
 */
package my.talteren.audext1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class SuccessActivity extends AppCompatActivity {

    TextView                                            successTextView;
    TextView                                            locationTextView;
    Button                                              createNewFileButton;
    Button                                              exitButton;

    AdView                                              successAdView;

    /**
     * Guards the one-time save; it is a field of this instance, so a recreated activity starts
     * with false again.
     */
    boolean                                             isFileSaved = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        setStatusBarColor(StaticInformation.status_bar_color);

        setContentView(R.layout.activity_success);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    private void updateAd(){
        successAdView = findViewById(R.id.success_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        successAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order matters: copy first, then show the path, then empty the work folder, and clear the
        // shared paths last. They run once: a later resume would find the paths cleared.
        updateAd();
        if (isFileSaved) return;
        isFileSaved = true;
        saveFile();
        setUpViews();
        checkNewFileCreated();

        StaticInformation.clearStaticInfo();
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

    private void saveFile(){
        MainActivity.createEditedAudioFolder();

        // Copies from the work folder to the output path chosen in MainActivity or SaveToStorage;
        // errors inside MainActivity.copyFileOrDirectory are printed there and do not come back
        // here.
        File tempFile = new File(StaticInformation.bass_input_file_temp_path);
        if (tempFile.exists()){
            MainActivity.copyFileOrDirectory(StaticInformation.bass_input_file_temp_path, StaticInformation.output_filename_full_path);
        } else {
            Toast.makeText(this, getString(R.string.try_to_choose_file), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(SuccessActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity and removes the screens above it from
            // the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    private void setUpViews(){
        successTextView = findViewById(R.id.success_text_view);
        locationTextView = findViewById(R.id.location_text_view);
        createNewFileButton = findViewById(R.id.create_new_file_button);
        exitButton = findViewById(R.id.exit_button);

        successTextView.setText(getString(R.string.file_is_saved));
        locationTextView.setVisibility(View.VISIBLE);
        // Reads the path before onResume calls clearStaticInfo, which would otherwise leave it
        // empty.
        locationTextView.setText(getString(R.string.location) + " " + StaticInformation.output_filename_full_path);

        createNewFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SuccessActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, dropping this
                // screen and those before it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SuccessActivity.this.finish();
            }
        });

    }

    // Once the output exists, the temporary work folder is emptied
    private void checkNewFileCreated(){
        File outputFile = new File(StaticInformation.output_filename_full_path);
        if (outputFile.exists()){
            // createAppFolder deletes the work folder's entries when it exists, which here removes
            // the temp file that has just been copied.
            MainActivity.createAppFolder();
        }
    }
}
