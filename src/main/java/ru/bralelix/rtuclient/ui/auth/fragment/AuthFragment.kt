/*
 * Runs the sign-in screen as a passive view for AuthFragmentPresenter. The presenter is built in
 * onAttach, the input views are bound in onCreateView, and onActivityCreated wires the OK button
 * before handing control to the presenter, so each step relies on the one before it. The presenter
 * then pushes visibility, prefilled text, progress, alerts and errors back through the
 * AuthFragmentView methods. A click sends the four raw field strings back to the presenter, and
 * startApplication ends the flow by opening the phone screen and closing this activity.
 */
package ru.bralelix.rtuclient.ui.auth.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.extensions.setGone
import ru.bralelix.rtuclient.extensions.setVisible
import ru.bralelix.rtuclient.vendor.VendorConfig

class AuthFragment : Fragment(), AuthFragmentView {
    private var progressDialog: ProgressDialog? = null
    private lateinit var presenter: AuthFragmentPresenter
    /**
     * Kept so that showError can still make a toast after the fragment loses its activity.
     */
    private lateinit var appContext: Context

    private lateinit var etUserName: EditText
    private lateinit var etPassword: EditText
    private lateinit var etServer: EditText
    private lateinit var etDomain: EditText
    private lateinit var tvRegistrationLink: TextView
    private lateinit var tvVersion: TextView
    private lateinit var btnOk: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The application context outlives the host activity, so it stays usable after detach.
        appContext = context.applicationContext
        presenter = AuthFragmentPresenter(
            this,
            SoftphoneApplication.di.resourcesProvider,
            SoftphoneApplication.di.appConfigProvider,
            SoftphoneApplication.di.appVersionProvider,
            SoftphoneApplication.di.signInUseCase,
            SoftphoneApplication.di.editLocalAccountUseCase,
            SoftphoneApplication.di.createLocalAccountUseCase,
            SoftphoneApplication.di.getLocalAccountUseCase
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_default_auth, container, false)
        etUserName = v.findViewById(R.id.etUserName)
        etPassword = v.findViewById(R.id.etNewPassword)
        etServer = v.findViewById(R.id.etServer)
        etDomain = v.findViewById(R.id.etDomain)
        tvRegistrationLink = v.findViewById(R.id.tvRegLink)
        tvVersion = v.findViewById(R.id.tvVersion)
        btnOk = v.findViewById(R.id.btnOk)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The views are bound by now, so the presenter can fill the fields and toggle their
        // visibility through the setters below.
        setListeners()
        presenter.onActivityCreated()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true only for the toolbar home button so that the click is consumed, and false
        // lets other handlers see every other item.
        return if (item.itemId == android.R.id.home) {
            presenter.onMenuHomeClick()
            true
        } else {
            false
        }
    }

    override fun onDestroy() {
        // Dismisses any open dialog so it does not outlive the fragment.
        hideProgress()
        super.onDestroy()
    }

    override fun setRegistrationLink(visible: Boolean, link: String) {
        if (visible) {
            tvRegistrationLink.setVisible()
            tvRegistrationLink.text = link
            // Without this movement method, links in the text would show but could not be tapped.
            tvRegistrationLink.movementMethod = LinkMovementMethod.getInstance()
        } else {
            tvRegistrationLink.setGone()
        }
    }

    override fun setVersionInfo(visible: Boolean, version: String) {
        if (visible) {
            tvVersion.setVisible()
            tvVersion.text = getString(R.string.version, version)
        } else {
            tvVersion.setGone()
        }
    }

    override fun showProgress() {
        // The dialog has an empty title and is cancelable, so the user can close it with back
        // while the presenter keeps working.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), false, true, null)
        progressDialog?.setOnDismissListener(null)
    }

    override fun hideProgress() {
        if (progressDialog != null) {
            // Clearing the reference makes later calls, such as the one from onDestroy, do
            // nothing.
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    override fun showAlert(text: String) {
        // The alert is silently dropped when the fragment is not attached to an activity.
        activity?.also { Utils.showAlert(it, text) }
    }

    override fun showError(text: String) {
        // Falls back to the application context when detached, so errors still appear.
        Toast.makeText(activity ?: appContext, text, Toast.LENGTH_SHORT).show()
    }

    override fun setServerFieldVisible(visible: Boolean) {
        if (visible) {
            // A gone field is only hidden from the layout, and its text is still read and sent on
            // OK.
            etServer.setVisible()
        } else {
            etServer.setGone()
        }
    }

    override fun setDomainFieldVisible(visible: Boolean) {
        if (visible) {
            etDomain.setVisible()
        } else {
            etDomain.setGone()
        }
    }

    override fun setUserName(userName: String) {
        etUserName.setText(userName)
    }

    override fun setServer(server: String) {
        etServer.setText(server)
    }

    override fun setDomain(domain: String) {
        etDomain.setText(domain)
    }

    override fun startApplication() {
        activity?.also {
            // Nothing happens when the fragment has no activity, and the phone screen opens in a
            // new task.
            startActivity(VendorConfig.getInstance(appContext).applicationConfig.getPhoneActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK))
            SoftphoneApplication.di.updateRegistrationUseCase.updateRegistration(true)
            // As the launcher does when it starts the phone screen: the app now counts as started.
            SoftphoneApplication.di.softphoneManager.isServiceStarted = true
            // Finishing the host activity removes the sign-in screen from the back stack.
            it.finish()
        }
    }

    private fun setListeners() {
        // The strings are passed untrimmed and unchecked, so any validation belongs to the
        // presenter.
        btnOk.setOnClickListener {
            presenter.onButtonOkClick(
                etUserName.text.toString(),
                etPassword.text.toString(),
                etServer.text.toString(),
                etDomain.text.toString()
            )
        }
    }
}
