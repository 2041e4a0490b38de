/*
 * Asks for the runtime permissions returned by Utils.getPermissions, using the Dexter library. If
 * all are granted, it starts diagnostics logging, opens LauncherActivity and closes itself.
 * Otherwise it adds a warning to the text and swaps the request button for a continue button. That
 * continue path marks LauncherActivity to run without permissions and launches it only when
 * Utils.hasOreo is true; otherwise the screen just closes.
 */
package ru.bralelix.rtuclient.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.extensions.setGone
import ru.bralelix.rtuclient.extensions.setVisible

class RequestPermissionsActivity : Activity() {
    private lateinit var tvFullScreenContent: TextView

    private lateinit var btnRequestPermissions: Button
    private lateinit var btnContinueLaunch: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_permissions)

        tvFullScreenContent = findViewById(R.id.tv_fullscreen_content)
        btnRequestPermissions = findViewById(R.id.button_request_permission)
        btnContinueLaunch = findViewById(R.id.button_continue_launch)

        btnRequestPermissions.setOnClickListener { requestPermissions() }
        btnContinueLaunch.setOnClickListener { continueLaunch() }
    }

    private fun requestPermissions() {
        Dexter.withActivity(this)
            .withPermissions(Utils.getPermissions().asList())
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // Any denial lands in the warning branch. The request button is then hidden,
                    // so the user can only continue and cannot ask again from this screen.
                    if (report.areAllPermissionsGranted()) {
                        // continue with permissions
                        RtuLog.startDiagnostics(applicationContext)
                        startLauncherActivity()
                        finish()
                    } else {
                        showPermissionsWarning()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continuing the token lets the system prompt appear again without first
                    // showing a rationale screen of the app's own.
                    token.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * LauncherActivity is started only when Utils.hasOreo() is true. Otherwise the screen just
     * finishes.
     */
    private fun continueLaunch() {
        if (Utils.hasOreo()) {
            // A static flag on LauncherActivity, set before the start so the launcher already sees
            // it when it runs.
            LauncherActivity.continueWithoutPermissions = true
            RtuLog.startDiagnostics(applicationContext)
            startLauncherActivity()
        }
        finish()
    }

    private fun startLauncherActivity() {
        val launchActivityIntent = Intent(this, LauncherActivity::class.java)
        startActivity(launchActivityIntent)
    }

    private fun showPermissionsWarning() {
        // The two CRLF pairs leave a blank line between the original request text and the added
        // warning.
        tvFullScreenContent.text =
            getString(R.string.request_permission_text) +
            "\r\n\r\n" + getString(R.string.unsufficient_permission_warning)
        btnRequestPermissions.setGone()
        btnContinueLaunch.setVisible()
    }
}
