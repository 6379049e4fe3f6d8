/*
 * Settings screen for the recognition service. It loads and saves the API key, stores the
 * simplified-Chinese switch that the service reads for each result, and requests missing runtime
 * permissions on open. The key is written when its field loses focus and again on pause, so
 * leaving the screen while still typing also saves it.
 */
package com.fenmenex;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.fenmenex.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class VoxtralRecognitionServiceSettingsActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private EditText etApiKey;
    private MaterialSwitch modeSimpleChinese;

    private SharedPreferences sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognition_service_settings);
        ThemeUtils.setStatusBarAppearance(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes the same "auto" language value that the service writes at the start of each
        // request.
        sp.edit().putString("recognitionServiceLanguage", "auto").apply();

        etApiKey = findViewById(R.id.etApiKey);
        etApiKey.setText(sp.getString("mistral_api_key", ""));
        // Focus loss covers moving to another control. onPause covers leaving the screen while the
        // field still has focus.
        etApiKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveApiKey();
            }
        });

        modeSimpleChinese = findViewById(R.id.mode_simple_chinese);
        modeSimpleChinese.setChecked(
                sp.getBoolean("RecognitionServiceSimpleChinese", false));
        // Written immediately on each toggle. The service reads the value per result, so the
        // change applies to the next recognition.
        modeSimpleChinese.setOnCheckedChangeListener((compoundButton, checked) -> {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("RecognitionServiceSimpleChinese", checked);
            editor.apply();
        });

        checkPermissions();
    }

    @Override
    protected void onPause() {
        saveApiKey();
        super.onPause();
    }

    /**
     * Collects only the permissions not yet granted, and shows a toast only for the missing record
     * permission. POST_NOTIFICATIONS is checked only on API 33 and above. Nothing is requested
     * when the list is empty.
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.RECORD_AUDIO);
            Toast.makeText(this, getString(R.string.need_record_audio_permission), Toast.LENGTH_SHORT).show();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant entry is inspected. When RECORD_AUDIO was requested, it sits at
        // index 0 because it is added to the list first.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Record permission is granted");
        } else {
            Log.d(TAG, "Record permission is not granted");
        }
    }

    /**
     * Does nothing until onCreate has set both fields. The key is stored trimmed, so a blank entry
     * is saved in a form that the service's hasApiKey treats as missing.
     */
    private void saveApiKey() {
        if (sp == null || etApiKey == null) {
            return;
        }
        sp.edit().putString("mistral_api_key", etApiKey.getText().toString().trim()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
