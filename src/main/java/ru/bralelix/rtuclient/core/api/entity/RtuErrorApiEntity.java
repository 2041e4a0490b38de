/*
 * Holds an error's numeric code and reason, both read as XML attributes of the element this type
 * is mapped to.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import org.simpleframework.xml.Attribute;

@Keep
public final class RtuErrorApiEntity {
    /**
     * Required attribute. The -1 default applies only to instances built without parsing.
     */
    @Attribute
    private int code = -1;

    /**
     * Also a required attribute; a parsed reply lacking reason fails to parse.
     */
    @Attribute
    public String reason;

    public final int getCode() {
        return code;
    }

    public final String getReason() {
        return this.reason;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }
}
