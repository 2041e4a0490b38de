package ru.bralelix.rtuclient.model

/**
 * Data model contains info about system from RTU server
 */
class RtuSystemInfo(
    val rtuVersion: RtuVersion,
    val awakeServer: RtuServer?,
    /**
     * RTU selector server
     */
    val selectorServer: RtuServer?,
    /**
     * RTU IM server
     */
    val imServer: RtuServer,
    /**
     * RTU WssProxy
     */
    val wssProxy: WssProxy
) {

    /**
     * Takes patch first, but prints major.minor.patch: RtuVersion(3, 1, 2) gives "1.2.3".
     */
    data class RtuVersion(
        val patch: Int = -1,
        val major: Int = -1,
        val minor: Int = -1
    ) {
        /**
         * Set once at construction and checks only major.
         */
        val isEmpty: Boolean = major == -1

        override fun toString(): String {
            return "$major.$minor.$patch"
        }
    }

    data class RtuServer(val server: String, val port: Int)

    companion object {
        val favoriteGroupName: String
            get() = "Favorite"
    }
}
