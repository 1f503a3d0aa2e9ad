package com.selberix.jdbc;

/**
 * One named argument of an EXEC-form call.
 */
public class ExecParameter {
    String name;
    int mode;
    Object value;
    boolean bound;
    int scale = -1;

    ExecParameter(String name, int mode, Object value) {
        this.name = name;
        this.mode = mode;
        this.value = value;
        this.bound = true;
    }
}
