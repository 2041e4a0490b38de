package ru.bralelix.rtuclient.core.api.requests;

import org.jetbrains.annotations.NotNull;

/**
 * A command fixed to name Get and table VCard that also holds a guid.
 */
public final class VCardCommand extends RequestCommand {
    @SuppressWarnings("unused")
    private String guid;

    VCardCommand(@NotNull String guid){
        super("Get", "VCard", null);
        this.guid = guid;
    }
}
