package ru.bralelix.rtuclient.core.notification

/**
 * The IM messages shown in the IM notification, grouped by sender (phone). The sender with the
 * latest message comes first, and each sender's messages are kept newest first.
 */
class ImNotificationContainer {

    private val entries = LinkedHashMap<String, Entry>()

    /** Adds a message; a message whose event id is already shown is ignored. */
    @Synchronized
    fun add(eventId: Long, phone: String, name: String?, message: String) {
        if (entries.values.any { it.contains(eventId) }) {
            return
        }
        val entry = entries.remove(phone) ?: Entry(phone)
        if (!name.isNullOrEmpty()) {
            entry.name = name
        }
        entry.add(eventId, message)
        // Re-inserted at the front: the latest sender first.
        val rest = LinkedHashMap(entries)
        entries.clear()
        entries[phone] = entry
        entries.putAll(rest)
    }

    /** Removes the message with this event id; a sender with no messages left is dropped. */
    @Synchronized
    fun hide(eventId: Long) {
        val iterator = entries.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.remove(eventId)) {
                if (entry.isEmpty()) {
                    iterator.remove()
                }
                return
            }
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    val isEmpty: Boolean
        @Synchronized get() = entries.isEmpty()

    /** Number of senders. */
    @Synchronized
    fun size(): Int = entries.size

    /** The sender with the latest message. */
    @Synchronized
    fun first(): Entry = entries.values.first()

    /** Titles of all senders, latest first. */
    @Synchronized
    fun names(): List<String> = entries.values.map { it.title() }

    /** Phones of all senders, latest first. */
    @Synchronized
    fun keys(): List<String> = entries.keys.toList()

    @Synchronized
    operator fun get(phone: String): Entry =
        entries[phone] ?: throw NoSuchElementException("No IM notification entry for $phone")

    /** One sender and its messages. */
    class Entry(private val phone: String) {
        internal var name: String? = null
        private val items = ArrayList<Pair<Long, String>>()

        fun phone(): String = phone

        /** The contact name, or the phone when the sender is no contact. */
        fun title(): String = name ?: phone

        /** The messages, newest first. */
        fun messages(): List<String> = items.map { it.second }

        internal fun add(eventId: Long, message: String) {
            items.add(0, eventId to message)
        }

        internal fun contains(eventId: Long): Boolean = items.any { it.first == eventId }

        internal fun remove(eventId: Long): Boolean = items.removeAll { it.first == eventId }

        internal fun isEmpty(): Boolean = items.isEmpty()
    }
}
