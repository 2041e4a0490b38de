/*
 * Describes the command element of a request, which is written as name, table and optional version
 * attributes rather than child elements. The class is left open so that VCardCommand can add a
 * child element, while its getters and setters stay final.
 */
package ru.bralelix.rtuclient.core.api.requests;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.simpleframework.xml.Attribute;

@Keep
public class RequestCommand {

    @Attribute
    @NotNull
    private String name;

    @Attribute
    @NotNull
    private String table;

    /**
     * Optional, so a null version leaves the attribute out of the written XML.
     */
    @Attribute(required = false)
    @Nullable
    private String version;

    public RequestCommand(@NotNull String name, @NotNull String table, @Nullable String version) {
        this.name = name;
        this.table = table;
        this.version = version;
    }

    @NotNull
    public final String getName() {
        return name;
    }

    public final void setName(@NotNull String p) {
        name = p;
    }

    @NotNull
    public final String getTable() {
        return table;
    }

    public final void setTable(@NotNull String p) {
        table = p;
    }

    @Nullable
    public final String getVersion() {
        return version;
    }

    public final void setVersion(@Nullable String p) {
        version = p;
    }
}
