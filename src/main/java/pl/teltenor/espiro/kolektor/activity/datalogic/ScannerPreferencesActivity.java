package pl.teltenor.espiro.kolektor.activity.datalogic;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by DataLogicScanner.init when the device's own scanner settings screen cannot be started.
 */
public class ScannerPreferencesActivity extends AppCompatActivity {
}
