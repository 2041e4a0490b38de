/*
 * Holds one address-book contact with its group memberships and predefine flag, plus companion
 * lookups that return the first contact or group whose guid matches, or null.
 */
package ru.bralelix.rtuclient.model

data class RtuContact(
    val guid: String,
    val name: String,
    val number: String,
    val email: String,
    val changeTime: Long
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy starts
     * with an empty list.
     */
    val groups: ArrayList<RtuGroup> = ArrayList()

    var isPredefine: Boolean = false

    /**
     * Favorite only while some group's name exactly equals RtuSystemInfo.favoriteGroupName; an
     * empty group list gives false.
     */
    fun isFavorite(): Boolean {
        groups.forEach {
            if (it.name == RtuSystemInfo.favoriteGroupName) {
                return true
            }
        }

        return false
    }

    companion object {
        fun findContactByGuid(contacts: List<RtuContact>, guid: String): RtuContact? {
            return contacts.find { contact ->  contact.guid == guid }
        }

        fun findGroupInfoByGuid(groups: List<RtuGroup>, guid: String): RtuGroup? {
            return groups.find { group ->  group.guid == guid }
        }
    }
}
