/*
 * Builds the XML body of an RTU API request as text and wraps it in an OkHttp RequestBody with an
 * XML media type. A caller chains calls on one builder: makeRequest() writes the XML declaration
 * and opens <commands>, an authorize step and any number of command methods each append their
 * element, end() closes <commands>, and build() produces the body. Every method appends to the
 * same mRequest buffer and returns the builder, so the elements appear in call order and nothing
 * checks that the order is valid. String arguments pass through xmlEscape before insertion, and
 * optional values that are null or empty are left out.
 */
package ru.bralelix.rtuclient.core.api

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.core.api.mapper.RtuCallForwardingInfoMapper
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo

/**
 * One instance holds one request; build() does not clear the buffer, so further calls after
 * build() keep appending to the same text.
 */
internal class RtuRequestBuilder {

    companion object {
        /**
         * Returns a builder that has already written the prolog and opened <commands>, so callers
         * should not call start() again or the declaration would appear twice.
         */
        fun makeRequest() = RtuRequestBuilder().start()
    }

    /**
     * Accumulates the whole document; since every method only appends to the end, element order
     * inside the request is exactly the order of the builder calls.
     */
    private val mRequest = StringBuilder()

    /**
     * Converts whatever text has been appended so far, without checking that end() was called; the
     * utf-8 charset in the media type matches the encoding named in the prolog written by start().
     */
    fun build(): RequestBody {
        return mRequest.toString().toRequestBody(
            "application/xml; charset=utf-8".toMediaTypeOrNull()
        )
    }

    /**
     * Wraps login, password and domain in an <authorize> element; unlike authorizeWithNewPassword,
     * no line break follows the closing tag, so the next element starts on the same line.
     */
    fun authorize(userName: String, password: String, domain: String): RtuRequestBuilder {
        mRequest.append("<authorize>\r\n")
        addBaseAuthRequestArguments(userName, password, domain)
        mRequest.append("</authorize>")
        return this
    }

    fun authorizeWithNewPassword(
        userName: String,
        password: String,
        newPassword: String,
        domain: String
    ): RtuRequestBuilder {
        // Escaped before use, so a new password such as "p<1&" is sent as "p&lt;1&amp;" and cannot
        // break the surrounding element.
        val theNewPassword = xmlEscape(newPassword)

        mRequest.append("<authorize>\r\n")
        addBaseAuthRequestArguments(userName, password, domain)
        // The new password goes after the three base arguments, inside the same <authorize>
        // element.
        mRequest.append("<new_password>").append(theNewPassword).append("</new_password>\r\n")
        mRequest.append("</authorize>\r\n")
        return this
    }

    /**
     * Must be the first call on a builder, because an XML declaration is only valid at the very
     * start of the document; makeRequest() calls it for you.
     */
    fun start(): RtuRequestBuilder {
        mRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
        mRequest.append("<commands>\r\n")
        return this
    }

    /**
     * Closes the root element; any command appended after this would land outside <commands> and
     * produce a document with two top-level parts.
     */
    fun end(): RtuRequestBuilder {
        mRequest.append("</commands>")
        return this
    }

    /**
     * Argument-free Get commands write an element that carries only the name and table attributes
     * and has no children.
     */
    fun getUser(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"User\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    fun getSystemInfo(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"SystemInfo\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * The timestamp is appended as a decimal Long and is not escaped; because line breaks surround
     * it, the element text for 12345 is "\r\n12345" followed by the closing tag.
     */
    fun getContactList2(timestamp: Long): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"ContactList\" version=\"2.0\">\r\n")
        mRequest.append("<last_time>\r\n")
        mRequest.append(timestamp)
        mRequest.append("</last_time>\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * The group title is escaped before it is written as <name>, so a title like "A & B" is sent
     * as "A &amp; B".
     */
    fun createGroupContact(title: String): RtuRequestBuilder {
        val name = xmlEscape(title)

        mRequest.append("<command name=\"Create\" table=\"GroupContact\">\r\n")
        mRequest.append("<name>").append(name).append("</name>\r\n")
        mRequest.append("</command>\r\n")

        return this
    }

    fun deleteGroupContact(groupGuid: String): RtuRequestBuilder {
        mRequest.append("<command name=\"Delete\" table=\"GroupContact\">\r\n")
        mRequest.append("<guid>").append(xmlEscape(groupGuid)).append("</guid>\r\n")
        mRequest.append("</command>\r\n")

        return this
    }

    /**
     * Writes guid before name; both values are escaped, the guid inline and the title beforehand.
     */
    fun editGroupContact(guid: String, title: String): RtuRequestBuilder {
        val name = xmlEscape(title)


        mRequest.append("<command name=\"Edit\" table=\"GroupContact\">\r\n")
        mRequest.append("<guid>").append(xmlEscape(guid)).append("</guid>\r\n")
        mRequest.append("<name>").append(name).append("</name>\r\n")
        mRequest.append("</command>\r\n")

        return this
    }

    /**
     * Uses a Create command on the Contact table with only the group and contact guids, unlike
     * createContact, which always also writes a name and number.
     */
    fun addContactToGroup(contactGuid: String, groupGuid: String): RtuRequestBuilder {
        mRequest.append("<command name=\"Create\" table=\"Contact\">\r\n")
        mRequest.append("<group_guid>").append(xmlEscape(groupGuid)).append("</group_guid>\r\n")
        mRequest.append("<guid>").append(xmlEscape(contactGuid)).append("</guid>\r\n")
        mRequest.append("</command>\r\n")

        return this
    }

    fun getVCard(guid: String): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"VCard\">\r\n")
        mRequest.append("<guid>").append(xmlEscape(guid)).append("</guid>\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    fun createContact(
        contactGuid: String?,
        groupGuid: String?,
        name: String,
        number: String,
        email: String?,
        vcard: String?
    ): RtuRequestBuilder {
        // xmlEscape keeps nulls as null, so theEmail is null exactly when email is null; an empty
        // email string still yields an empty <email></email> element.
        val theName = xmlEscape(name)
        val theNumber = xmlEscape(number)
        val theEmail = xmlEscape(email)

        mRequest.append("<command name=\"Create\" table=\"Contact\">\r\n")
        // Child order is fixed: group_guid, guid, name, number, email, vcard; the two guids and
        // vcard are written only when they are non-null.
        if (groupGuid != null) {
            mRequest.append("<group_guid>").append(xmlEscape(groupGuid)).append("</group_guid>\r\n")
        }
        if (contactGuid != null) {
            mRequest.append("<guid>").append(xmlEscape(contactGuid)).append("</guid>\r\n")
        }
        mRequest.append("<name>").append(theName).append("</name>\r\n")
        mRequest.append("<number>").append(theNumber).append("</number>\r\n")
        if (theEmail != null) {
            mRequest.append("<email>").append(theEmail).append("</email>\r\n")
        }
        if (vcard != null) {
            mRequest.append("<vcard>").append(xmlEscape(vcard)).append("</vcard>\r\n")
        }
        mRequest.append("</command>\r\n")

        return this
    }

    /**
     * With a null groupGuid the command carries only the contact guid.
     */
    fun deleteContact(groupGuid: String?, contactGuid: String): RtuRequestBuilder {
        mRequest.append("<command name=\"Delete\" table=\"Contact\">\r\n")
        if (groupGuid != null) {
            mRequest.append("<group_guid>").append(xmlEscape(groupGuid)).append("</group_guid>\r\n")
        }
        mRequest.append("<guid>").append(xmlEscape(contactGuid)).append("</guid>\r\n")
        mRequest.append("</command>\r\n")

        return this
    }

    /**
     * Only guid is required; each null field produces no element, while an empty string produces
     * an empty element, so the two cases are sent differently.
     */
    fun editContact(
        guid: String,
        name: String?,
        number: String?,
        email: String?,
        vcard: String?
    ): RtuRequestBuilder {
        val theName = xmlEscape(name)
        val theNumber = xmlEscape(number)
        val theEmail = xmlEscape(email)

        mRequest.append("<command name=\"Edit\" table=\"Contact\">\r\n")
        mRequest.append("<guid>").append(xmlEscape(guid)).append("</guid>\r\n")

        if (theName != null) {
            mRequest.append("<name>").append(theName).append("</name>\r\n")
        }
        if (theNumber != null) {
            mRequest.append("<number>").append(theNumber).append("</number>\r\n")
        }
        if (theEmail != null) {
            mRequest.append("<email>").append(theEmail).append("</email>\r\n")
        }
        if (vcard != null) {
            mRequest.append("<vcard>").append(xmlEscape(vcard)).append("</vcard>\r\n")
        }

        mRequest.append("</command>\r\n")

        return this
    }


    fun getUserTerminal(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"UserTerminal\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * The client type is always the literal "Android". When deviceToken is empty, both
     * device_token and enabled_receiving_call are left out, so ("Phone", true, "") writes only the
     * description and client type and the flag is ignored.
     */
    fun createUserTerminal(title: String, enabledReceivingCall: Boolean, deviceToken: String): RtuRequestBuilder {
        val name = xmlEscape(title)

        mRequest.append("<command name=\"Create\" table=\"UserTerminal\">\r\n")
        mRequest.append("<terminal_description>").append(name).append("</terminal_description>\r\n")
        mRequest.append("<rtu_client_type>Android</rtu_client_type>\r\n")
        if (deviceToken.isNotEmpty()) {
            mRequest.append("<device_token>").append(xmlEscape(deviceToken)).append("</device_token>\r\n")
            mRequest.append("<enabled_receiving_call>").append(if (enabledReceivingCall) "true" else "false").append("</enabled_receiving_call>\r\n")
        }

        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Differs from createUserTerminal in writing terminal_id first and omitting rtu_client_type;
     * the same empty-token rule drops both token and receiving-call flag.
     */
    fun editUserTerminal(
        id: String,
        title: String,
        enabledReceivingCall: Boolean,
        deviceToken: String
    ): RtuRequestBuilder {
        val name = xmlEscape(title)

        mRequest.append("<command name=\"Edit\" table=\"UserTerminal\">\r\n")
        mRequest.append("<terminal_id>").append(xmlEscape(id)).append("</terminal_id>\r\n")
        mRequest.append("<terminal_description>").append(name).append("</terminal_description>\r\n")
        if (deviceToken.isNotEmpty()) {
            mRequest.append("<device_token>").append(xmlEscape(deviceToken)).append("</device_token>\r\n")
            mRequest.append("<enabled_receiving_call>").append(if (enabledReceivingCall) "true" else "false")
                .append("</enabled_receiving_call>\r\n")
        }

        mRequest.append("</command>\r\n")
        return this
    }

    fun deleteUserTerminal(id: String): RtuRequestBuilder {
        mRequest.append("<command name=\"Delete\" table=\"UserTerminal\">\r\n")
        mRequest.append("<terminal_id>").append(xmlEscape(id)).append("</terminal_id>\r\n")
        mRequest.append("</command>\r\n")
        return this
    }


    fun getMissedCalls(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"MissedCall\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    fun getCallForwardingSettings(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"AdditionalForwarding\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Always sends the fixed priority 999999 for the given guid; StringBuilder.append(Boolean)
     * writes isEnabled as "true" or "false".
     */
    fun editDoNotDisturbSettings(guid: String, isEnabled: Boolean): RtuRequestBuilder {
        mRequest.append("<command name=\"Edit\" table=\"AdditionalForwarding\">\r\n")
        mRequest.append("<item>")
        mRequest.append("<guid>").append(xmlEscape(guid)).append("</guid>\r\n")
        mRequest.append("<priority>").append("999999").append("</priority>\r\n")
        mRequest.append("<enabled>").append(isEnabled).append("</enabled>\r\n")
        mRequest.append("</item>\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Writes one <item> per entry in infoList, so an empty list gives a Create command with no
     * items.
     */
    fun createCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuRequestBuilder {
        mRequest.append("<command name=\"Create\" table=\"AdditionalForwarding\">\r\n")
        for (info in infoList) {
            mRequest.append("<item>")
            mRequest.append("<service>");
            // VOICE_MAIL_CALL_FORWARDING maps to the VoiceMailForwarding service; every other type
            // is sent as Forward.
            if (info.type == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING) {
                mRequest.append("VoiceMailForwarding");
            } else {
                mRequest.append("Forward");
            }
            mRequest.append("</service>\r\n");

            // fromNumber is converted with toString() and then escaped, so any type with a text
            // form can be sent here.
            mRequest.append("<source>").append(xmlEscape(info.fromNumber.toString())).append("</source>\r\n");
            mRequest.append("<priority>").append(info.priority).append("</priority>\r\n");

            // A forward target is written only for non-voice-mail items with a non-empty toNumber;
            // a voice-mail item never carries one even if toNumber is set.
            if (info.toNumber.isNotEmpty() && info.type != RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING) {
                mRequest.append("<forward>").append(xmlEscape(info.toNumber.toString())).append("</forward>\r\n")
            }

            // The state text comes from RtuCallForwardingInfoMapper and is appended without
            // escaping.
            mRequest.append("<state>").append(RtuCallForwardingInfoMapper.getConditionAsApiString(info.condition))
                .append("</state>\r\n");

            // The timeout is sent only for the UNANSWERED condition; for any other condition
            // unansweredTimer is ignored.
            if (info.condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mRequest.append("<timeout>").append(info.unansweredTimer).append("</timeout>\r\n");
            }

            mRequest.append("<enabled>").append(info.isEnabled).append("</enabled>\r\n");

            // The time window and all seven day flags are always written, whatever isTimeEnabled
            // and isDaysEnabled hold. Each day is true when callForwardingWeekDays contains it, so
            // {MONDAY, FRIDAY} gives monday and friday true and the other five false.
            mRequest.append("<schedule>");
            mRequest.append("<time_enabled>").append(info.isTimeEnabled).append("</time_enabled>\r\n");
            mRequest.append("<time_from>").append(xmlEscape(info.fromTime.toString())).append("</time_from>\r\n");
            mRequest.append("<time_to>").append(xmlEscape(info.toTime.toString())).append("</time_to>\r\n");

            mRequest.append("<days_enabled>").append(info.isDaysEnabled).append("</days_enabled>\r\n");
            mRequest.append("<monday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</monday>\r\n");
            mRequest.append("<tuesday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</tuesday>\r\n");
            mRequest.append("<wednesday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</wednesday>\r\n");
            mRequest.append("<thursday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</thursday>\r\n");
            mRequest.append("<friday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</friday>\r\n");
            mRequest.append("<saturday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</saturday>\r\n");
            mRequest.append("<sunday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</sunday>\r\n");
            mRequest.append("</schedule>\r\n");

            mRequest.append("</item>\r\n");
        }
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Unlike create, each item starts with the existing guid, has no service element, and writes
     * priority before source.
     */
    fun editCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuRequestBuilder {
        mRequest.append("<command name=\"Edit\" table=\"AdditionalForwarding\">\r\n")
        for (info in infoList) {
            mRequest.append("<item>")
            mRequest.append("<guid>").append(xmlEscape(info.guid.toString())).append("</guid>\r\n");
            mRequest.append("<priority>").append(info.priority).append("</priority>\r\n");
            mRequest.append("<source>").append(xmlEscape(info.fromNumber.toString())).append("</source>\r\n");

            // No check on the forwarding type here: any item with a non-empty toNumber gets a
            // forward element, voice-mail items included.
            if (info.toNumber.isNotEmpty()) {
                mRequest.append("<forward>").append(xmlEscape(info.toNumber.toString())).append("</forward>\r\n")

            }
            mRequest.append("<state>").append(RtuCallForwardingInfoMapper.getConditionAsApiString(info.condition))
                .append("</state>\r\n");

            // As in create, timeout appears only for the UNANSWERED condition.
            if (info.condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mRequest.append("<timeout>").append(info.unansweredTimer).append("</timeout>\r\n");
            }

            mRequest.append("<enabled>").append(info.isEnabled).append("</enabled>\r\n");

            // The schedule block matches the one written by createCallForwardingSettings, day by
            // day.
            mRequest.append("<schedule>");
            mRequest.append("<time_enabled>").append(info.isTimeEnabled).append("</time_enabled>\r\n");
            mRequest.append("<time_from>").append(xmlEscape(info.fromTime.toString())).append("</time_from>\r\n");
            mRequest.append("<time_to>").append(xmlEscape(info.toTime.toString())).append("</time_to>\r\n");

            mRequest.append("<days_enabled>").append(info.isDaysEnabled).append("</days_enabled>\r\n");

            // Debug output of source, target and days flag for each item; it does not change the
            // request text.
            RtuLog.d("dbg", "setDaysEnabled: ("+info.fromNumber+" -> "+info.toNumber+") "+info.isDaysEnabled)

            mRequest.append("<monday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</monday>\r\n");
            mRequest.append("<tuesday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</tuesday>\r\n");
            mRequest.append("<wednesday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</wednesday>\r\n");
            mRequest.append("<thursday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</thursday>\r\n");
            mRequest.append("<friday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</friday>\r\n");
            mRequest.append("<saturday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</saturday>\r\n");
            mRequest.append("<sunday>");
            if (info.callForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY)) {
                mRequest.append("true");
            } else {
                mRequest.append("false");
            }
            mRequest.append("</sunday>\r\n");
            mRequest.append("</schedule>\r\n");

            mRequest.append("</item>\r\n");
        }
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * A delete item needs only the guid; all other fields of each info are ignored.
     */
    fun deleteCallForwardingSettings(infoList: List<RtuCallForwardingInfo>): RtuRequestBuilder {
        mRequest.append("<command name=\"Delete\" table=\"AdditionalForwarding\">\r\n")
        for (info in infoList) {
            mRequest.append("<item>")
            mRequest.append("<guid>").append(xmlEscape(info.guid.toString())).append("</guid>\r\n");
            mRequest.append("</item>\r\n");
        }
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Each guid is escaped and wrapped in its own <item>; an empty list yields a Delete command
     * with no items.
     */
    fun deleteMissedCalls(guids: List<String>): RtuRequestBuilder {
        mRequest.append("<command name=\"Delete\" table=\"MissedCall\">\r\n")
        for (guid in guids) {
            mRequest.append("<item><guid>${xmlEscape(guid)}</guid>\r\n</item>\r\n")
        }
        mRequest.append("</command>\r\n")
        return this
    }

    fun getVoicemailMessages(): RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"VoiceMailMessageList\">\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Asks for the IMLogin record tied to one number, which is escaped before insertion.
     */
    fun getIMLoginForNumber(number : String) : RtuRequestBuilder {
        mRequest.append("<command name=\"Get\" table=\"IMLogin\">\r\n")
        mRequest.append("<number>").append(xmlEscape(number)).append("</number>\r\n")
        mRequest.append("</command>\r\n")
        return this
    }

    /**
     * Shared by both authorize methods, so login, password and domain always appear in this order
     * and are always escaped before being appended.
     */
    private fun addBaseAuthRequestArguments(userName: String, password: String, domain: String) {

        val theUserName = xmlEscape(userName)
        val thePassword = xmlEscape(password)
        val theDomain = xmlEscape(domain)

        mRequest.append("<login>")
            .append(theUserName)
            .append("</login>\r\n")
            .append("<password>")
            .append(thePassword)
            .append("</password>\r\n")
            .append("<domain>")
            .append(theDomain)
            .append("</domain>\r\n")
    }

    /**
     * Replaces the five XML special characters with entities so that text such as "a<b & c"
     * becomes "a&lt;b &amp; c" and cannot open or close a tag. A null input returns null, which
     * lets callers test the escaped value to decide whether to write an optional element at all.
     */
    private fun xmlEscape(string: String?): String? {
        return if (string == null) {
            null
        } else {
            val b = StringBuilder()
            // Walks the string one char at a time; only the five ASCII special characters are
            // replaced, and every other char, including control characters and surrogate halves,
            // is copied unchanged.
            for (c in string) {
                b.append(when (c) {
                    '<' -> "&lt;"
                    '>' -> "&gt;"
                    '&' -> "&amp;"
                    '\'' -> "&apos;"
                    '"' -> "&quot;"
                    else -> c
                })
            }
            b.toString()
        }
    }
}
