/*
 * Declares four logging levels, d, i, w and e, each with four overloads that add an optional tag
 * and an optional exception.
 */
package ru.bralelix.rtuclient.common;

public interface LoggerInterface {

    void d(final String message);
    void d(final String tag, final String message);
    void d(final String message, final Exception ex);
    /**
     * In Logger the shorter forms delegate to this form, passing the default tag and a null
     * exception.
     */
    void d(final String tag, final String message, final Exception ex);

    void i(final String message);
    void i(final String tag, final String message);
    void i(final String message, final Exception ex);
    void i(final String tag, final String message, final Exception ex);

    void w(final String message);
    void w(final String tag, final String message);
    void w(final String message, final Exception ex);
    void w(final String tag, final String message, final Exception ex);

    void e(final String message);
    void e(final String tag, final String message);
    void e(final String message, final Exception ex);
    void e(final String tag, final String message, final Exception ex);

}
