/*
 * Integer codes for classifying preparsed statements, plus a small mutable holder for one
 * preparsed parameter's kind and value.
 */
package com.selberix.jdbc.preparser2;

public class StatementTypes {

    public static final int OTHER = 0;
    public static final int SELECT = 1;
    public static final int INSERT = 2;
    public static final int UPDATE = 3;
    public static final int DELETE = 4;
    public static final int CALL = 5;
    public static final int CALL_WITH_RESULT = 6;
    public static final int ALTER_DROP = 9;
    public static final int DDL_OTHER = 10;

    /** One parameter of the preparsed text: '?' a marker, 'c' a replaced literal, 'd' an omitted argument. */
    public static class Parameter {
        public char type;
        /**
         * What value holds depends on type; nothing here checks that the char is one of the three
         * kinds.
         */
        public Object value;

        public Parameter(char type, Object value) {
            this.type = type;
            this.value = value;
        }
    }
}
