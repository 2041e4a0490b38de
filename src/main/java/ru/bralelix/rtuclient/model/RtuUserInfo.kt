/*
 * Bundles an identifier, the pServedUser string and a list of RtuService entries.
 */
package ru.bralelix.rtuclient.model

class RtuUserInfo(val id: String, val pServedUser: String, val services: List<RtuService>)
