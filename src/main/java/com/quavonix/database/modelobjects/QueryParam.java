package com.quavonix.database.modelobjects;

/**
 * One ORDER BY term: a column name and its direction.
 */
public class QueryParam {

    /**
     * Written into ORDER BY unchanged.
     */
    public String column;
    /**
     * True sorts ASC, false DESC.
     */
    public boolean ascending;

    public QueryParam( String column, boolean ascending ) {
        this.column = column;
        this.ascending = ascending;
    }
}
