/*
 * SQL type fragments with a leading space, appended directly after column names; DATE_TYPE maps to
 * INTEGER.
 */
package ru.bralelix.rtuclient.model.db;

public class ConstantDBHelper {
    public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String DATE_TYPE = " INTEGER";
    public static final String COMMA_SEP = ",";

}
