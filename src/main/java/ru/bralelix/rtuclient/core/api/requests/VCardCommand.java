/*
 * Extends the request command with a guid child element, so a Get on the VCard table carries one
 * guid alongside the name and table attributes.
 */
package ru.bralelix.rtuclient.core.api.requests;

import org.jetbrains.annotations.NotNull;
import org.simpleframework.xml.Element;

public final class VCardCommand extends RequestCommand {
    @SuppressWarnings("unused")
    @Element
    private String guid;

    VCardCommand(@NotNull String guid){
        super("Get", "VCard", null);
        this.guid = guid;
    }
}
