/*
 * Shows the incompatible-processor layout and an alert with that message. When the alert's
 * follow-up action runs, the whole process ends.
 */
package ru.bralelix.rtuclient.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Utils;

public class IncompatibleProcessorActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incompatible_processor);
        Utils.showAlertAndRunActionAfter(this, getString(R.string.incompatible_processor), new Runnable() {
            @Override
            public void run() {
                // runFinalization asks pending finalizers to run first; exit(0) then ends the
                // whole process, not just this activity.
                System.runFinalization();
                System.exit(0);
            }
        });
    }

}
