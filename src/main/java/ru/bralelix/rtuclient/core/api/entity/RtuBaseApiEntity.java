/*
 * Base for the Root reply entities: it holds the optional Errors list, which is null when absent,
 * and declares the typed command accessors that each subclass implements.
 */
package ru.bralelix.rtuclient.core.api.entity;

import androidx.annotation.Keep;

import java.util.List;

import org.simpleframework.xml.ElementList;

@Keep
public abstract class RtuBaseApiEntity<T> {

    /**
     * The list is read from an Errors wrapper element containing error entries.
     */
    @ElementList(name = "Errors", entry = "error", inline = false, required = false)
    private List<RtuErrorApiEntity> errors;

    public abstract T getCommand();

    public abstract void setCommand(T command);

    public final List<RtuErrorApiEntity> getErrors() {
        return errors;
    }

    public final void setErrors(List<RtuErrorApiEntity> errors) {
        this.errors = errors;
    }
}
