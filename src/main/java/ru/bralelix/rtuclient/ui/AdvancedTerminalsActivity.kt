/*
 * Hosts the terminal list screen and passes Back presses to its list fragment instead of finishing
 * directly. start launches it with a boolean extra telling whether it was opened from settings.
 */
package ru.bralelix.rtuclient.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate

class AdvancedTerminalsActivity : SoftphoneActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base class already began finishing, setting the layout is skipped.
        if (isFinishing) return
        setContentView(R.layout.advanced_terminal_activity)

        val tbDelegate = ToolbarDelegate()
        tbDelegate.initToolbar(this, findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragment_list) as AdvancedTerminalListFragment).onBackPressed()
    }

    companion object {

        fun start(context: Context, startFromSettings: Boolean) {
            RtuLog.d("startActivity(): AdvancedTerminalActivity: start()")

            // The extra key string must match wherever the flag is read.
            context.startActivity(Intent(context, AdvancedTerminalsActivity::class.java).putExtra("EXTRA_IS_FROM_SETTINGS", startFromSettings))
        }
    }
}
