/*
 * Encodes and decodes the tagged binary lists exchanged with the server, in little-endian byte
 * order. Writers append elements at size and grow buf as needed. An outgoing message is built with
 * writeHeader, then set or setParameter calls, then send, which fills in the body length and
 * message number. Readers step from offset using elementLength; getObject decodes one element, and
 * the typed getters pass it through convert, which converts leniently between the scalar kinds.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The wire list: a message header (when one is written) followed by tagged elements.
 */
public class SysList {

    /**
     * Each element starts with one of these tags: UNDEFINED and NULL carry no payload, INT carries
     * 4 bytes, LONG and DOUBLE carry 8, and DECIMAL, STRING, BYTES and LIST carry a 4-byte length
     * followed by that many bytes.
     */
    static final byte UNDEFINED = 0;
    static final byte NULL = 1;
    static final byte INT = 2;
    static final byte LONG = 3;
    static final byte DOUBLE = 4;
    static final byte DECIMAL = 5;
    static final byte STRING = 6;
    static final byte BYTES = 7;
    static final byte LIST = 8;
    /**
     * Header layout: body length at 0, message number at 4, cursor at 8, two type bytes at 12-13,
     * and status at 14-15.
     */
    static final int HEADER_SIZE = 16;

    byte[] buf;
    int start = 0;  // first element, after the header if there is one
    int size = 0;   // end of the written data
    int offset = 0; // read position
    /**
     * Position of the INT element reserved by writeBatchCount(-1), kept so that a later call can
     * overwrite its value.
     */
    private int batchCountOffset;
    private int maxFieldSize = 0;
    /**
     * Supplies the string charset; when it is null, strings use UTF-8.
     */
    ConnectionInfo connectionInfo;

    /**
     * Thrown when a read starts at or past size.
     */
    public static class NoMoreDataException extends SQLException {
        NoMoreDataException() {
            super("No more data in list", "S1000");
        }
    }

    public SysList() {
        buf = new byte[256];
    }

    /**
     * Wraps the array as a headerless list whose bytes are all readable, using the array itself as
     * the buffer.
     */
    public SysList(byte[] bytes) {
        buf = bytes;
        size = bytes.length;
    }

    /**
     * With shareBuffer the two lists use one array, so bytes written through either show in both;
     * otherwise only the bytes up to size are copied.
     */
    SysList(boolean shareBuffer, SysList other) {
        buf = shareBuffer ? other.buf : Arrays.copyOf(other.buf, other.size);
        start = other.start;
        size = other.size;
        offset = other.offset;
        connectionInfo = other.connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    Charset charset() {
        return connectionInfo == null ? StandardCharsets.UTF_8 : connectionInfo.charset;
    }

    int getMaxFieldSize() {
        return maxFieldSize;
    }

    void setMaxFieldSize(int max) {
        maxFieldSize = max;
    }

    // Header

    void writeHeader(int cursor, byte[] type) {
        writeHeader(cursor, type, 0);
    }

    /** Starts a new message; the status (or "more chunks follow" flag) goes in bytes 14-15. */
    public void writeHeader(int cursor, byte[] type, int status) {
        // writeContinuationHeader clears bytes 14-15, and the status overwrites them just after.
        reserveHeader();
        writeContinuationHeader(cursor, type, false);
        buf[14] = (byte) status;
        buf[15] = (byte) (status >> 8);
    }

    /**
     * Discards any earlier content; size is zeroed first so that ensure only has to make room for
     * the 16 header bytes.
     */
    void reserveHeader() {
        size = 0;
        ensure(HEADER_SIZE);
        Arrays.fill(buf, 0, HEADER_SIZE, (byte) 0);
        size = start = offset = HEADER_SIZE;
    }

    /**
     * Leaves size and the length and message-number fields untouched, so it can re-stamp a message
     * already built.
     */
    void writeContinuationHeader(int cursor, byte[] type, boolean more) {
        putInt(buf, 8, cursor);
        buf[12] = type[0];
        buf[13] = type[1];
        buf[14] = (byte) (more ? 1 : 0);
        buf[15] = 0;
    }

    /**
     * Turns the list into an empty, headerless one for building a nested list.
     */
    void resetHeader() {
        size = start = offset = 0;
    }

    /** -1 reserves the batch's statement count after the header; a later call fills it in. */
    void writeBatchCount(int count) {
        // Reserves a 5-byte INT element; the later call writes the count after its tag, so if the
        // element was reserved at size 16, the count goes in bytes 17-20.
        if (count == -1) {
            batchCountOffset = size;
            set(0);
        } else {
            putInt(buf, batchCountOffset + 1, count);
        }
    }

    /** Sends the message: fills in the body length and the message number. */
    public void send(OutputStream out, int messageNumber) throws IOException {
        // The length excludes the header: a header plus one INT gives size 21 and length 5, which
        // InStream uses to size the body.
        putInt(buf, 0, size - HEADER_SIZE);
        putInt(buf, 4, messageNumber);
        out.write(buf, 0, size);
        out.flush();
    }

    // Writing

    private void ensure(int n) {
        // Grows to double the capacity, or to the exact size needed when that is larger, so one
        // big element needs only one copy.
        if (size + n > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
        }
    }

    /**
     * Writes the tag, the 4-byte length and the data; empty data still takes 5 bytes.
     */
    private void put(byte tag, byte[] data, int from, int length) {
        ensure(5 + length);
        buf[size++] = tag;
        putInt(buf, size, length);
        System.arraycopy(data, from, buf, size + 4, length);
        size += 4 + length;
    }

    /**
     * Writes the tag, then the value low byte first.
     */
    private void putLong(byte tag, long value) {
        ensure(9);
        buf[size++] = tag;
        for (int i = 0; i < 8; i++) {
            buf[size++] = (byte) (value >> (8 * i));
        }
    }

    static void putInt(byte[] b, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Decodes four little-endian bytes; the top byte carries the sign.
     */
    static int getInt(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    public void set(int value) {
        ensure(5);
        buf[size++] = INT;
        putInt(buf, size, value);
        size += 4;
    }

    public void set(String value) {
        if (value == null) {
            setNull();
        } else {
            byte[] b = value.getBytes(charset());
            put(STRING, b, 0, b.length);
        }
    }

    /**
     * Nests the other list's elements, from start and so without its header, as a single LIST
     * element.
     */
    public void set(SysList list) {
        if (list == null) {
            setNull();
        } else {
            put(LIST, list.buf, list.start, list.size - list.start);
        }
    }

    void setSQLText(String sql) {
        set(sql);
    }

    public void setNull() {
        ensure(1);
        buf[size++] = NULL;
    }

    public void setUndefined() {
        ensure(1);
        buf[size++] = UNDEFINED;
    }

    /** Appends the other list's elements, not as a nested list. */
    public void append(SysList list) {
        // Copies the raw element bytes, so the result reads as if each element had been set here
        // directly.
        if (list != null) {
            ensure(list.size - list.start);
            System.arraycopy(list.buf, list.start, buf, size, list.size - list.start);
            size += list.size - list.start;
        }
    }

    /**
     * Maps Java types to tags: Short and Byte widen to INT, Boolean becomes INT 1 or 0, Float
     * widens to DOUBLE, BigDecimal goes as plain ASCII text (1E+3 as "1000"), a plain
     * java.util.Date becomes a timestamp string, and anything else goes as toString.
     */
    public void setParameter(Object value) throws SQLException {
        if (value == null) {
            setNull();
        } else if (value instanceof String) {
            set((String) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            set(((Number) value).intValue());
        } else if (value instanceof Long) {
            putLong(LONG, (Long) value);
        } else if (value instanceof Boolean) {
            set((Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            putLong(DOUBLE, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof BigDecimal) {
            byte[] b = ((BigDecimal) value).toPlainString().getBytes(StandardCharsets.US_ASCII);
            put(DECIMAL, b, 0, b.length);
        } else if (value instanceof byte[]) {
            put(BYTES, (byte[]) value, 0, ((byte[]) value).length);
        } else if (value instanceof SysList) {
            set((SysList) value);
        } else if (value instanceof java.util.Date && !(value instanceof Date || value instanceof Time || value instanceof Timestamp)) {
            set(new Timestamp(((java.util.Date) value).getTime()).toString());
        } else {
            set(value.toString());
        }
    }

    /** other is a java.sql.Types code to convert the value to, or a Calendar for a date or time. */
    void setParameter(Object value, Object other) throws SQLException {
        if (other instanceof Calendar && value instanceof java.util.Date) {
            boolean isTime = value instanceof Time;
            // The pattern follows the java.sql subclass, and the time zone comes from the
            // Calendar, so the fields written are wall-clock values in that zone.
            SimpleDateFormat format = new SimpleDateFormat(value instanceof Date ? "yyyy-MM-dd" : isTime ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(((Calendar) other).getTimeZone());
            String text = format.format(value);
            // Nanoseconds are padded to nine digits: 5000 nanos gives ".000005000".
            if (value instanceof Timestamp) {
                text += String.format(".%09d", ((Timestamp) value).getNanos());
            }
            set(text);
        } else if (other instanceof Integer) {
            setParameter(convert(value, (Integer) other));
        } else {
            setParameter(value);
        }
    }

    // Reading

    public boolean isEnd() {
        return offset >= size;
    }

    /**
     * Either throws or returns false; it serves as a guard before reading the byte at offset.
     */
    boolean isEndEx() throws SQLException {
        if (isEnd()) {
            throw new NoMoreDataException();
        }
        return false;
    }

    /** True when the next element is undefined. */
    public boolean isUndefined() throws SQLException {
        isEndEx();
        return buf[offset] == UNDEFINED;
    }

    /**
     * Returns the whole element size including the tag; an unknown tag throws, because the rest of
     * the list could not be walked.
     */
    private int elementLength(int pos) throws SQLException {
        switch (buf[pos]) {
            case UNDEFINED:
            case NULL:
                return 1;
            case INT:
                return 5;
            case LONG:
            case DOUBLE:
                return 9;
            case DECIMAL:
            case STRING:
            case BYTES:
            case LIST:
                return 5 + getInt(buf, pos + 1);
            default:
                throw new SQLException("Communication link failure: invalid element type " + buf[pos], "08S01", 461);
        }
    }

    /** Reads the next element: Integer, Long, Double, BigDecimal, String, byte[], SysList or null. */
    public Object getObject() throws SQLException {
        isEndEx();
        int pos = offset;
        offset += elementLength(pos);
        // For a STRING whose length field is 3, elementLength is 8 and length is 8 - 5 = 3;
        // fixed-size kinds never use this value.
        int length = offset - pos - 5;
        switch (buf[pos]) {
            case INT:
                return getInt(buf, pos + 1);
            case LONG:
            case DOUBLE:
                // The low word is masked so that its sign bit does not spread into the high word.
                long value = (getInt(buf, pos + 1) & 0xffffffffL) | (long) getInt(buf, pos + 5) << 32;
                return buf[pos] == LONG ? (Object) value : (Object) Double.longBitsToDouble(value);
            case DECIMAL:
                return new BigDecimal(new String(buf, pos + 5, length, StandardCharsets.US_ASCII));
            case STRING:
                return new String(buf, pos + 5, length, charset());
            case BYTES:
                return Arrays.copyOfRange(buf, pos + 5, offset);
            case LIST:
                // A nested list gets its own headerless copy and shares the charset source.
                SysList list = new SysList(Arrays.copyOfRange(buf, pos + 5, offset));
                list.connectionInfo = connectionInfo;
                return list;
            // UNDEFINED and NULL both read as null.
            default:
                return null;
        }
    }

    public void next() throws SQLException {
        isEndEx();
        offset += elementLength(offset);
    }

    void nextUnlessUndefined() throws SQLException {
        next();
    }

    /** The index-th element from the start of the list. */
    Object get(int index) throws SQLException {
        // Rewinds to start and skips index elements, and always puts offset back afterwards, even
        // on an exception, so sequential reading is not disturbed.
        int saved = offset;
        try {
            offset = start;
            for (int i = 0; i < index; i++) {
                next();
            }
            return getObject();
        } finally {
            offset = saved;
        }
    }

    public int getInt() throws SQLException {
        // A null element reads as 0.
        Integer value = getIntegerWrapper();
        return value == null ? 0 : value;
    }

    public Integer getIntegerWrapper() throws SQLException {
        return (Integer) convert(getObject(), Types.INTEGER);
    }

    public Short getShortWrapper() throws SQLException {
        Integer value = getIntegerWrapper();
        return value == null ? null : value.shortValue();
    }

    public Long getLongWrapper() throws SQLException {
        return (Long) convert(getObject(), Types.BIGINT);
    }

    public Double getDoubleWrapper() throws SQLException {
        return (Double) convert(getObject(), Types.DOUBLE);
    }

    public Boolean getBooleanWrapper() throws SQLException {
        return (Boolean) convert(getObject(), Types.BIT);
    }

    public BigDecimal getBigDecimal() throws SQLException {
        return (BigDecimal) convert(getObject(), Types.NUMERIC);
    }

    public String getString() throws SQLException {
        return (String) convert(getObject(), Types.VARCHAR);
    }

    String getStringEx() throws SQLException {
        return getString();
    }

    public byte[] getByte() throws SQLException {
        return (byte[]) convert(getObject(), Types.VARBINARY);
    }

    public Date getDate() throws SQLException {
        return (Date) convert(getObject(), Types.DATE);
    }

    public Time getTime() throws SQLException {
        return (Time) convert(getObject(), Types.TIME);
    }

    public Timestamp getTimestamp() throws SQLException {
        return (Timestamp) convert(getObject(), Types.TIMESTAMP);
    }

    /**
     * A non-list element gives null but is still consumed.
     */
    public SysList getList() throws SQLException {
        Object value = getObject();
        return value instanceof SysList ? (SysList) value : null;
    }

    SysList getListEx() throws SQLException {
        return getList();
    }

    byte[] getByte(int index) throws SQLException {
        return (byte[]) convert(get(index), Types.VARBINARY);
    }

    String getString(int index) throws SQLException {
        return (String) convert(get(index), Types.VARCHAR);
    }

    int getInt(int index) throws SQLException {
        Integer value = (Integer) convert(get(index), Types.INTEGER);
        return value == null ? 0 : value;
    }

    // Position and copies

    int getCurrentOffset() {
        return offset;
    }

    void reset() {
        offset = start;
    }

    void moveToEnd() {
        offset = size;
    }

    public int getLength() {
        return size - start;
    }

    void clearList() {
        size = offset = start;
    }

    /**
     * Copies from start, so any header is left out of the copy.
     */
    SysList cloneMe() {
        SysList copy = new SysList(Arrays.copyOfRange(buf, start, size));
        copy.connectionInfo = connectionInfo;
        return copy;
    }

    /** The unread rest as a new list. */
    SysList getWire() {
        SysList copy = new SysList(Arrays.copyOfRange(buf, offset, size));
        copy.connectionInfo = connectionInfo;
        return copy;
    }

    /** The elements from offset to the read position, after the given number of leading nulls. */
    SysList getOutputParameterList(int from, int leadingNulls) {
        // The bytes from from to the current read position are copied raw after the leading nulls:
        // 2 nulls and 10 bytes make a 12-byte list.
        SysList list = new SysList();
        list.connectionInfo = connectionInfo;
        for (int i = 0; i < leadingNulls; i++) {
            list.setNull();
        }
        list.ensure(offset - from);
        System.arraycopy(buf, from, list.buf, list.size, offset - from);
        list.size += offset - from;
        return list;
    }

    // Lenient conversion between the scalar kinds

    static Object convert(Object value, int type) throws SQLException {
        // Null passes through for every type, and parse failures become SQLSTATE 22018.
        if (value == null) {
            return null;
        }
        try {
            switch (type) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    if (value instanceof byte[]) {
                        // Byte arrays are decoded as UTF-8 here, whatever the connection's
                        // charset.
                        return new String((byte[]) value, StandardCharsets.UTF_8);
                    }
                    return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // Text goes through BigDecimal and is then truncated, so "3.9" gives 3.
                    return value instanceof Number ? ((Number) value).intValue() : number(value).intValue();
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : number(value).longValue();
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return number(value);
                case Types.BIT:
                case Types.BOOLEAN:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    String text = value.toString().trim();
                    // "true" and "false" match in any case; other text must be a number and is
                    // true when it is non-zero, so "2" is true and "0.0" is false.
                    return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && number(text).signum() != 0);
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
                case Types.DATE:
                    if (value instanceof java.util.Date) {
                        return new Date(((java.util.Date) value).getTime());
                    }
                    // Text takes its first ten characters as the date.
                    return Date.valueOf(value.toString().trim().substring(0, 10));
                case Types.TIME:
                    if (value instanceof java.util.Date) {
                        return new Time(((java.util.Date) value).getTime());
                    }
                    String time = value.toString().trim();
                    // Drops everything up to the first space, then keeps at most eight characters,
                    // so "12:30:45.123" gives 12:30:45.
                    time = time.substring(time.indexOf(' ') + 1);
                    return Time.valueOf(time.length() > 8 ? time.substring(0, 8) : time);
                case Types.TIMESTAMP:
                    if (value instanceof java.util.Date) {
                        return new Timestamp(((java.util.Date) value).getTime());
                    }
                    String stamp = value.toString().trim();
                    // Ten-character text is taken as a date at midnight, and text with no '-' is
                    // taken as a time on the epoch day.
                    if (stamp.length() == 10) {
                        stamp += " 00:00:00";
                    } else if (stamp.indexOf('-') < 0) {
                        stamp = "1970-01-01 " + stamp;
                    }
                    return Timestamp.valueOf(stamp);
                default:
                    return value;
            }
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // IllegalArgumentException also covers NumberFormatException from the BigDecimal and
            // Double parsing above.
            throw new SQLException("Invalid value for conversion: " + value, "22018");
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Double || value instanceof Float) {
            // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 gives 0.1, not
            // its exact binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
