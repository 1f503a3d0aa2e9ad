/*
 * Implements CallableStatement on top of the stored-procedure requests that CachePreparedStatement
 * provides. The constructor prepares the call at once, so preparing happens inside prepareCall,
 * before any parameter is set. execute picks storedProcedureQuery or storedProcedureUpdate by
 * statementType. Getters then read outputParameterList through get, which converts each value and
 * records wasNull for the last read. Name-based getters and setters turn a name into a 1-based
 * index with findParameter and pass it to the index-based methods, so both forms address the same
 * slots. Calendar, LOB, stream, ref, array, URL, rowid and XML getters throw notSupported.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A call prepared on the server, which names its parameters; each run goes through the stored procedure
 * requests and leaves the OUT and INOUT values in outputParameterList.
 */
class CacheCallableStatement extends CachePreparedStatement implements CallableStatement {

    /**
     * Set by every call to get, so it reports on the most recent getter only, whatever its type;
     * false until the first read.
     */
    private boolean wasNull = false;

    CacheCallableStatement(CacheConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        super(connection, sql, resultSetType, resultSetConcurrency, null);
        // Prepared once here, so each later execute only runs it.
        this.prepareStoredProcedure();
    }

    /** Runs the call on its prepared cursor; true when a result set follows. */
    public synchronized boolean execute() throws SQLException {
        // startRun and validateParameters come before updateCnt is reset, so if either throws,
        // updateCnt still holds the previous run's count.
        startRun();
        validateParameters();
        this.updateCnt = 0;
        // A QUERY statement always reports true here; every other statement type runs as an
        // update.
        if (this.statementType == QUERY) {
            this.storedProcedureQuery();
            return true;
        }
        this.storedProcedureUpdate();
        // The update count is read from the reply only when parameterSets is 0; otherwise
        // updateCnt keeps the 0 set above, so executeUpdate then returns 0.
        if (this.parameterSets == 0) {
            this.updateCnt = input.wire.getInt();
        }
        return false;
    }

    public synchronized ResultSet executeQuery() throws SQLException {
        // execute has already run the call when the mismatch is found. Any effects of the
        // procedure stand even though this throws SQLState 24000.
        if (!execute()) {
            throw new SQLException("executeQuery called with a non-query", "24000", 24000);
        }
        return getResultSet();
    }

    public synchronized int executeUpdate() throws SQLException {
        // As in executeQuery, the call has already run before a query is refused here.
        if (execute()) {
            throw new SQLException("executeUpdate called with a query", "24000", 24000);
        }
        return this.updateCnt;
    }

    /** The index of the parameter that the server names so. */
    private int findParameter(String parameterName) throws SQLException {
        // Any name lookup, even a failing one, sets namedParameters before the search starts.
        this.namedParameters = true;
        int index = 0;
        // Entry 0 is skipped when the return value is ignored, and REPLACED_LITERAL entries take
        // no number, so the result counts only the parameters a caller can address. Example:
        // entries [return, literal, a, b] with IGNORE_RETURN_VALUE give a = 1 and b = 2.
        for (int i = hasReturnValue == IGNORE_RETURN_VALUE ? 1 : 0; i < parameters.size(); i++) {
            if (getParameterMode(i) != Parameter.REPLACED_LITERAL) {
                index++;
                // Names are compared ignoring case and the first match wins, so two entries with
                // the same name both resolve to the lower index.
                if (parameterName.equalsIgnoreCase(parameters.get(i).name)) {
                    return index;
                }
            }
        }
        // No match throws SQLState S1093 with vendor code 466.
        throw new SQLException("Parameter not found: " + parameterName, "S1093", 466);
    }

    /** The OUT or INOUT value of the parameter, converted to the type asked for. */
    private Object get(int parameterIndex, int type) throws SQLException {
        // Before any run has filled outputParameterList, every getter sees null. The caller's
        // index goes through getAbsoluteParameterIndex, the same mapping registerOutParameter
        // uses, and SysList.convert then turns the stored value into the JDBC type asked for.
        Object value = outputParameterList == null ? null : SysList.convert(outputParameterList.get(getAbsoluteParameterIndex(parameterIndex)), type);
        wasNull = value == null;
        return value;
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // Only the mode is recorded. sqlType is not kept, so the type a value comes back as is
        // decided by the getter used, not by this registration.
        setParameterMode(getAbsoluteParameterIndex(parameterIndex));
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        // The scale is recorded together with the mode; sqlType is again not kept.
        setParameterModeAndScale(getAbsoluteParameterIndex(parameterIndex), scale);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName is dropped, and this behaves as the two-argument form.
        registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // The name is resolved first, so an unknown name throws before any mode is changed.
        registerOutParameter(findParameter(parameterName), sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        registerOutParameter(findParameter(parameterName), sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        registerOutParameter(findParameter(parameterName), sqlType);
    }

    public boolean wasNull() throws SQLException {
        // execute does not reset this flag, so after a new run it still describes the last getter
        // of the earlier run until the next read.
        return wasNull;
    }

    // Getters by index

    public String getString(int parameterIndex) throws SQLException {
        // Each getter passes the java.sql.Types code for its Java type to get and casts the
        // result; object getters return null for a null value.
        return (String) get(parameterIndex, Types.VARCHAR);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        // Only a converted Boolean.TRUE gives true; null and FALSE both give false.
        return Boolean.TRUE.equals(get(parameterIndex, Types.BIT));
    }

    public byte getByte(int parameterIndex) throws SQLException {
        // Narrows the int with a plain cast, so out-of-range values wrap: 300 becomes 44, and a
        // null value still gives 0.
        return (byte) getInt(parameterIndex);
    }

    public short getShort(int parameterIndex) throws SQLException {
        // Same narrowing as getByte: 70000 becomes 4464.
        return (short) getInt(parameterIndex);
    }

    public int getInt(int parameterIndex) throws SQLException {
        Integer value = (Integer) get(parameterIndex, Types.INTEGER);
        // A null value reads as 0; a caller tells it apart from a real zero through wasNull.
        return value == null ? 0 : value;
    }

    public long getLong(int parameterIndex) throws SQLException {
        Long value = (Long) get(parameterIndex, Types.BIGINT);
        return value == null ? 0 : value;
    }

    public float getFloat(int parameterIndex) throws SQLException {
        // Narrows the double, so magnitudes beyond Float.MAX_VALUE become infinity and small ones
        // lose precision.
        return (float) getDouble(parameterIndex);
    }

    public double getDouble(int parameterIndex) throws SQLException {
        Double value = (Double) get(parameterIndex, Types.DOUBLE);
        return value == null ? 0 : value;
    }

    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(parameterIndex);
        // HALF_UP rounding: 2.345 at scale 2 gives 2.35. A null value stays null instead of
        // throwing.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        // Converted as Types.NUMERIC; null comes back as null, unlike the primitive getters, which
        // turn it into 0.
        return (BigDecimal) get(parameterIndex, Types.NUMERIC);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        return (byte[]) get(parameterIndex, Types.VARBINARY);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        return (Date) get(parameterIndex, Types.DATE);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return (Time) get(parameterIndex, Types.TIME);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return (Timestamp) get(parameterIndex, Types.TIMESTAMP);
    }

    public Object getObject(int parameterIndex) throws SQLException {
        // Returns whatever SysList.convert yields for Types.OTHER, with no cast.
        return get(parameterIndex, Types.OTHER);
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored.
        return getObject(parameterIndex);
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // type.cast throws ClassCastException when the converted value is not of that class; null
        // passes through as null.
        return type.cast(getObject(parameterIndex));
    }

    public String getNString(int parameterIndex) throws SQLException {
        // Same path as getString; no separate national-character conversion is done.
        return getString(parameterIndex);
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        // The Calendar forms throw rather than ignore the calendar.
        throw notSupported();
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        // These kinds throw notSupported for every index, including valid ones.
        throw notSupported();
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public Array getArray(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public URL getURL(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw notSupported();
    }

    // Getters and setters by name: the index of the parameter so named

    public String getString(String parameterName) throws SQLException {
        // Every by-name call repeats the scan in findParameter and sets namedParameters again.
        return getString(findParameter(parameterName));
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        return getBoolean(findParameter(parameterName));
    }

    public byte getByte(String parameterName) throws SQLException {
        return getByte(findParameter(parameterName));
    }

    public short getShort(String parameterName) throws SQLException {
        return getShort(findParameter(parameterName));
    }

    public int getInt(String parameterName) throws SQLException {
        return getInt(findParameter(parameterName));
    }

    public long getLong(String parameterName) throws SQLException {
        return getLong(findParameter(parameterName));
    }

    public float getFloat(String parameterName) throws SQLException {
        return getFloat(findParameter(parameterName));
    }

    public double getDouble(String parameterName) throws SQLException {
        return getDouble(findParameter(parameterName));
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        return getBytes(findParameter(parameterName));
    }

    public Date getDate(String parameterName) throws SQLException {
        return getDate(findParameter(parameterName));
    }

    public Time getTime(String parameterName) throws SQLException {
        return getTime(findParameter(parameterName));
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return getTimestamp(findParameter(parameterName));
    }

    public Object getObject(String parameterName) throws SQLException {
        return getObject(findParameter(parameterName));
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return getBigDecimal(findParameter(parameterName));
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        // The map is dropped here as well, since the index form ignores it.
        return getObject(findParameter(parameterName), map);
    }

    public Ref getRef(String parameterName) throws SQLException {
        return getRef(findParameter(parameterName));
    }

    public Blob getBlob(String parameterName) throws SQLException {
        return getBlob(findParameter(parameterName));
    }

    public Clob getClob(String parameterName) throws SQLException {
        return getClob(findParameter(parameterName));
    }

    public Array getArray(String parameterName) throws SQLException {
        return getArray(findParameter(parameterName));
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        // An unknown name throws S1093 from findParameter before the index form can throw
        // notSupported.
        return getDate(findParameter(parameterName), cal);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return getTime(findParameter(parameterName), cal);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return getTimestamp(findParameter(parameterName), cal);
    }

    public URL getURL(String parameterName) throws SQLException {
        return getURL(findParameter(parameterName));
    }

    public RowId getRowId(String parameterName) throws SQLException {
        return getRowId(findParameter(parameterName));
    }

    public NClob getNClob(String parameterName) throws SQLException {
        return getNClob(findParameter(parameterName));
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return getSQLXML(findParameter(parameterName));
    }

    public String getNString(String parameterName) throws SQLException {
        return getNString(findParameter(parameterName));
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return getNCharacterStream(findParameter(parameterName));
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        return getCharacterStream(findParameter(parameterName));
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return getObject(findParameter(parameterName), type);
    }

    public void setURL(String parameterName, URL val) throws SQLException {
        // Setters resolve a name to the same index as getters, so one name addresses a single slot
        // for both the input and the output value.
        setURL(findParameter(parameterName), val);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        setNull(findParameter(parameterName), sqlType);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        setBoolean(findParameter(parameterName), x);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        setByte(findParameter(parameterName), x);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        setShort(findParameter(parameterName), x);
    }

    public void setInt(String parameterName, int x) throws SQLException {
        setInt(findParameter(parameterName), x);
    }

    public void setLong(String parameterName, long x) throws SQLException {
        setLong(findParameter(parameterName), x);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        setFloat(findParameter(parameterName), x);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        setDouble(findParameter(parameterName), x);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        setBigDecimal(findParameter(parameterName), x);
    }

    public void setString(String parameterName, String x) throws SQLException {
        setString(findParameter(parameterName), x);
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        setBytes(findParameter(parameterName), x);
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        setDate(findParameter(parameterName), x);
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        setTime(findParameter(parameterName), x);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        setTimestamp(findParameter(parameterName), x);
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        setAsciiStream(findParameter(parameterName), x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        setBinaryStream(findParameter(parameterName), x, length);
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        // The target type and scale go unchanged to the index-based setObject.
        setObject(findParameter(parameterName), x, targetSqlType, scale);
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        setObject(findParameter(parameterName), x, targetSqlType);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        setObject(findParameter(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader, length);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        setDate(findParameter(parameterName), x, cal);
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        setTime(findParameter(parameterName), x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(findParameter(parameterName), x, cal);
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        setNull(findParameter(parameterName), sqlType, typeName);
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        setRowId(findParameter(parameterName), x);
    }

    public void setNString(String parameterName, String value) throws SQLException {
        setNString(findParameter(parameterName), value);
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        setNCharacterStream(findParameter(parameterName), value, length);
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        setNClob(findParameter(parameterName), value);
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        setClob(findParameter(parameterName), reader, length);
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        setBlob(findParameter(parameterName), inputStream, length);
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        setNClob(findParameter(parameterName), reader, length);
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        setSQLXML(findParameter(parameterName), xmlObject);
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        setBlob(findParameter(parameterName), x);
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        setClob(findParameter(parameterName), x);
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        // The int and long length overloads each map to the index overload with the same length
        // type.
        setAsciiStream(findParameter(parameterName), x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(findParameter(parameterName), x, length);
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader, length);
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        setAsciiStream(findParameter(parameterName), x);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setBinaryStream(findParameter(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader);
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        setNCharacterStream(findParameter(parameterName), value);
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        setClob(findParameter(parameterName), reader);
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        // Forms without a length also go straight to the index-based setter after the name lookup.
        setBlob(findParameter(parameterName), inputStream);
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        // Same delegation; an unknown name throws S1093 before any value is set.
        setNClob(findParameter(parameterName), reader);
    }
}
