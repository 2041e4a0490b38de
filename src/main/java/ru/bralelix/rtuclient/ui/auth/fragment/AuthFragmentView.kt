/*
 * Operations the presenter calls to fill and show or hide form fields, links and version info,
 * report errors, alerts and progress, and start the application after login.
 */
package ru.bralelix.rtuclient.ui.auth.fragment

interface AuthFragmentView {
    fun setUserName(userName : String)
    fun setServer(server : String)
    fun setServerFieldVisible(visible : Boolean)
    fun setDomain(domain : String)
    fun setDomainFieldVisible(visible : Boolean)

    fun setRegistrationLink(visible : Boolean , link : String)
    fun setVersionInfo(visible : Boolean , version : String)

    fun startApplication()

    fun showError(text : String)
    fun showAlert(text : String)
    fun showProgress()
    fun hideProgress()
}
