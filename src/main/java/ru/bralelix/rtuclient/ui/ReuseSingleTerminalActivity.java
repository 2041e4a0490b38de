/*
 * Looks up a terminal for the current account and offers to release it. After a portrait lock it
 * loads the terminal group, takes the first terminal and asks in a non-cancelable dialog whether
 * to release it. Confirming unbinds the terminal and just finishes on success. Cancelling, an
 * empty group, a failed load, a failed unbind or a missing current account all close the session
 * and finish. The collaborators come from AppContainer at construction, and setTerminal writes the
 * terminal before the dialog that reads it is built.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;

import pb.TerminalLoader;
import pb.TerminalUnbinder;

import mb.AccountProvider;
import mb.SessionManager;

import qb.AppUtils;

import ru.bralelix.rtuclient.AppContainer;
import ru.sunsim.R;

import app.model.Terminal;
import app.model.TerminalGroup;

public final class ReuseSingleTerminalActivity extends AppCompatActivity {
    /**
     * Read from AppContainer.instance when the activity object is constructed, so the container
     * must be populated before Android creates this activity.
     */
    private final TerminalLoader terminalLoader = AppContainer.instance.get().getTerminalLoader();
    private final TerminalUnbinder terminalUnbinder = AppContainer.instance.get().getTerminalUnbinder();
    private final SessionManager sessionManager = AppContainer.instance.get().getSessionManager();
    private final AccountProvider profileStore = AppContainer.instance.get().getAccountProvider();

    /**
     * Null until onLoaded picks a terminal. createWarningDialog and releaseTerminal read it, and
     * both run only after setTerminal.
     */
    private Terminal terminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 8.0 (API 26) the orientation request is skipped; every other version is
        // locked to portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without a current account no terminal is loaded, and the session is closed at once.
        if (profileStore.currentAccount() == null) {
            closeSession();
        } else {
            terminalLoader.load(new TerminalLoader.Callback() {

                @Override
                public void onFailure() {
                    closeOnFailure(ReuseSingleTerminalActivity.this);
                }

                @Override
                public void onLoaded(TerminalGroup terminals) {
                    // Only the first value in the map's iteration order is used, and any other
                    // terminals are ignored. An empty group yields null and goes to
                    // closeOnFailure.
                    Terminal t = CollectionsKt.firstOrNull(terminals.getTerminals().values());
                    if (t != null) {
                        setTerminal(ReuseSingleTerminalActivity.this, t);
                        AlertDialog warn = getWarningDialog(ReuseSingleTerminalActivity.this);
                        warn.show();
                    } else {
                        closeOnFailure(ReuseSingleTerminalActivity.this);
                    }
                }

            });
        }
    }

    /**
     * This is the shared end path for cancelling and for every failure: the session is closed and
     * the activity finishes.
     */
    private void closeSession() {
        // Closes the session with the default argument
        SessionManager.close(sessionManager, null, 1, null);
        finish();
    }

    private void releaseTerminal() {
        // Needs terminal to be set. On success the activity finishes with the session left open,
        // unlike the failure path.
        terminalUnbinder.unbind(terminal.getId(), new TerminalUnbinder.Callback() {

            @Override
            public void onSuccess(String terminalId) {
                finish();
            }

            @Override
            public void onFailure() {
                // The user sees an error toast before the session is closed.
                AppUtils.showToast(
                        ReuseSingleTerminalActivity.this, R.string.terminal_operation_error);
                closeOnFailure(ReuseSingleTerminalActivity.this);
            }
        });
    }

    private AlertDialog createWarningDialog() {
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; the user must
        // choose OK or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);

        String format = getString(R.string.single_terminal_warning_question);
        // The format gets the app name as its first argument and the terminal name as its second.
        String message = String.format(
                format, getString(R.string.app_name), terminal.getName());

        return builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            dialog.dismiss();
                            releaseTerminal();
                        })
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> {
                            dialog.dismiss();
                            closeSession();
                        })
                .create();
    }

    /**
     * Called from onLoaded only after setTerminal, because building the message reads the
     * terminal's name.
     */
    public static AlertDialog getWarningDialog(ReuseSingleTerminalActivity activity) {
        return activity.createWarningDialog();
    }

    public static void closeOnFailure(ReuseSingleTerminalActivity activity) {
        activity.closeSession();
    }

    public static void setTerminal(ReuseSingleTerminalActivity activity, Terminal terminal) {
        activity.terminal = terminal;
    }
}
