package com.selberix.jdbc;

class Descriptor {
    int type;
    int precision;
    int scale;
    int nullable;
    String name;

    void cloneMe(Descriptor other) {
        type = other.type;
        precision = other.precision;
        scale = other.scale;
        nullable = other.nullable;
        name = other.name;
    }
}
