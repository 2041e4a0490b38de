/*
 * Builds the login screen: on creation it first shows the last stored error message as an alert,
 * then inflates the account settings layout and places an AuthFragment in its container. The
 * fragment helper keeps an AuthFragment that is already there, so a recreated activity does not
 * get a second one, and replaces any other fragment. In debug builds the volume-down key is
 * consumed here instead of being passed on.
 */
package ru.bralelix.rtuclient.ui.auth;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.data.repositories.errors.ErrorsRepository;
import ru.bralelix.rtuclient.ui.auth.fragment.AuthFragment;

/**
 * LoginActivity
 *
 * Login and Settings activity
 * Contain AuthFragment
 */

public class LoginActivity extends AppCompatActivity {

    /**
     * Source of the last stored error text, read once per onCreate by showLastError.
     */
    private final ErrorsRepository errorsRepository = SoftphoneApplication.Companion.getDi().getErrorsRepository();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored error is checked before the layout and fragment are set up.
        showLastError();

        setContentView(R.layout.account_settings);

        showAuthFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (SoftphoneApplication.Companion.isDebug()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // startTracking marks the press so the framework can track it as a long press, and
                // returning true stops the default volume-down handling.
                event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when a new AuthFragment was committed and false when the container already held
     * one; onCreate ignores the result.
     */
    private boolean showAuthFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.account_settings_container);
        if (existingFragment != null) {
            // Exact class match, so a subclass of AuthFragment would still be removed and
            // replaced.
            if (existingFragment.getClass().equals(AuthFragment.class))
                return false;
            fragmentTransaction.remove(existingFragment);
        }
        fragmentTransaction.add(R.id.account_settings_container, new AuthFragment());
        fragmentTransaction.commit();
        return true;
    }

    private void showLastError() {
        String errorMessage = errorsRepository.loadLastError();
        // loadLastError must return non-null here; an empty string means there is no error to
        // show.
        if (!errorMessage.isEmpty()) {
            Utils.showAlert(this, errorMessage);
        }
    }
}
