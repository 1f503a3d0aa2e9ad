/*
 * Implements Connection over one socket that speaks a protocol of two-byte request codes. The
 * constructor connects, sends CONNECT and reads the server's protocol version and settings into a
 * ConnectionInfo that both wire streams share. Requests here are written and sent while holding
 * messageCount, whose getCount numbers messages from 1. Statements come either from a pool of up
 * to 16 closed plain CacheStatements or are built new. Prepares are cached by server cursor number
 * together with an owning statement, and updateCache closes the unowned cursors on the server.
 * Transaction calls go out as SQL through a short-lived statement; most other settings are only
 * stored in fields.
 */
package com.selberix.jdbc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class CacheConnection extends CacheWrapper implements Connection {

    /**
     * Two-byte request codes, each written into a message header together with a server cursor
     * number, as writeHeader(0, CONNECT) does below; only CONNECT and CLOSE_STATEMENT are sent
     * from this class.
     */
    public static final byte[] CONNECT = {'C', 'N'};
    public static final byte[] DIRECT_QUERY = {'D', 'Q'};
    public static final byte[] DIRECT_STATIC_CURSOR = {'D', 'S'};
    public static final byte[] PREPARED_QUERY_EXECUTE = {'P', 'Q'};
    public static final byte[] EXECUTE_STATIC_CURSOR = {'E', 'S'};
    public static final byte[] FETCH_DATA = {'F', 'D'};
    public static final byte[] DIRECT_UPDATE = {'D', 'U'};
    public static final byte[] PREPARED_UPDATE_EXECUTE = {'P', 'U'};
    public static final byte[] CLOSE_STATEMENT = {'C', 'S'};
    public static final byte[] GET_AUTO_GENERATED_KEYS = {'G', 'K'};
    public static final byte[] EXECUTE_STATEMENT_BATCH = {'E', 'B'};
    public static final byte[] DIRECT_STORED_PROCEDURE = {'D', 'P'};
    public static final byte[] PREPARE_STORED_PROCEDURE = {'P', 'P'};
    public static final byte[] STORED_PROCEDURE_QUERY_EXECUTE = {'S', 'Q'};
    public static final byte[] STORED_PROCEDURE_UPDATE_EXECUTE = {'S', 'U'};
    public static final byte[] EXECUTE_MULTIPLE_RESULT_SETS = {'M', 'R'};
    public static final byte[] GET_MORE_RESULTS = {'G', 'M'};
    public static final byte[] DIRECT_EXECUTE_DIALECT = {'D', 'D'};
    public static final byte[] STREAM_WRITE = {'S', 'W'};
    public static final byte[] STREAM_READ = {'S', 'R'};
    public static final byte[] QUICK_LOAD = {'Q', 'L'};
    public static final byte[] QUICK_BULK_LOAD = {'Q', 'M'};
    public static final byte[] QUICK_STORE = {'Q', 'S'};
    public static final byte[] QUICK_BULK_STORE = {'Q', 'T'};
    public static final byte[] QUICK_CREATE = {'Q', 'C'};
    public static final byte[] QUICK_BULK_CREATE = {'Q', 'B'};
    public static final byte[] QUICK_REMOVE = {'Q', 'R'};
    public static final byte[] QUICK_CHILD_TABLE_CREATE = {'Q', 'X'};
    public static final byte[] QUICK_CHILD_TABLE_REMOVE = {'Q', 'Y'};
    public static final byte[] QUICK_CHILD_TABLE_LOAD = {'Q', 'Z'};
    public static final byte[] QUICK_GET_CHILDREN_PKS = {'Q', 'G'};
    public static final byte[] QUICK_FIND_PK_BY_ROWID = {'Q', 'P'};
    public static final byte[] QUICK_FIND_ROWID_BY_CONSTRAINT = {'Q', 'U'};
    public static final byte[] QUICK_FIND_PK_BY_CONSTRAINT = {'Q', 'V'};
    public static final byte[] QUICK_QUERY = {'Q', 'Q'};
    public static final byte[] QUICK_JPA_FLUSH = {'Q', 'J'};
    public static final byte[] QUICK_FIND_ROWID_BY_PK = {'K', 'F'};
    public static final byte[] QUICK_LOAD_BY_PK = {'K', 'L'};
    public static final byte[] QUICK_STORE_BY_PK = {'K', 'S'};
    public static final byte[] QUICK_REMOVE_BY_PK = {'K', 'R'};
    public static final byte[] QUICK_CREATE_BY_PK = {'K', 'C'};
    public static final byte[] QUICK_BULK_SAVE_BY_PK = {'K', 'B'};
    public static final byte[] QUICK_CHILD_TABLE_REMOVE_BY_PK = {'K', 'Y'};
    public static final byte[] QUICK_CHILD_TABLE_CREATE_BY_PK = {'K', 'X'};
    public static final byte[] QUICK_CHILD_TABLE_LOAD_BY_PK = {'K', 'Z'};
    public static final byte[] QUICK_GET_CHILDREN_PKS_BY_PK = {'K', 'G'};

    /**
     * Sent as the first field of CONNECT; the value the server returns, not this constant, is kept
     * in protocolVersion and ConnectionInfo.
     */
    static final int PROTOCOL_VERSION = 45;

    /**
     * Serves both as the monitor for wire traffic and as the message numberer; the constructor and
     * updateCache hold it across writing a header and sending.
     */
    final MessageCount messageCount = new MessageCount();
    final Socket socket;
    final DataInputStream in;
    OutStream outMessage;
    InStream inMessage;
    int lastMessageNumber;
    int protocolVersion;
    ConnectionInfo connectionInfo;
    int delimitedIds;
    /**
     * Cursor numbers start at 1 because the counter is pre-incremented from 0.
     * recycledServerCursorNumber holds one number to hand out again, and -1 means there is none.
     */
    int nextServerCursorNumber = 0;
    int recycledServerCursorNumber = -1;
    /**
     * Keyed by server cursor number and guarded by synchronizing on the map itself.
     */
    final HashMap<Integer, CachedPrepare> cachedPrepares = new HashMap<Integer, CachedPrepare>();
    /**
     * Keyed by SQL text and guarded by its own monitor.
     */
    final HashMap<String, CachedSQL> prePreparseCache = new HashMap<String, CachedSQL>();
    /**
     * Closed statements kept for reuse by createStatement, at most 16, guarded by the list's own
     * monitor.
     */
    private final ArrayList<CacheStatement> statementPool = new ArrayList<CacheStatement>();
    private int sqlDialect = 0;
    private boolean autoCommit = true;
    private boolean readOnly = false;
    private int transactionIsolation = TRANSACTION_READ_COMMITTED;
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    private int networkTimeout = 0;
    private String schema = null;
    private final Properties clientInfo = new Properties();

    CacheConnection(String host, int port, String namespace, String user, String password) throws SQLException {
        try {
            // An IOException anywhere in this block becomes SQLState 08S01 with vendor code 461.
            socket = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            outMessage = new OutStream(this);
            inMessage = new InStream(this);
        } catch (IOException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
        // The handshake holds messageCount like every other request, and it gets message number 1,
        // since the count starts at 0.
        synchronized (messageCount) {
            // The CONNECT body is written on cursor 0 in the order version, namespace, user,
            // password.
            outMessage.wire.writeHeader(0, CONNECT);
            outMessage.wire.set(PROTOCOL_VERSION);
            outMessage.wire.set(namespace);
            outMessage.wire.set(user);
            outMessage.wire.set(password);
            try {
                outMessage.send(messageCount.getCount());
                inMessage.readHeader(0, 0, 0);
            } catch (SQLException e) {
                closeSocket();
                throw e;
            }
            // Reply fields are read in a fixed order: protocol version, then a string and a flag
            // (1 means true) for ConnectionInfo, then delimitedIds. Java evaluates arguments left
            // to right, which keeps getString ahead of getInt.
            protocolVersion = inMessage.wire.getInt();
            connectionInfo = new ConnectionInfo(protocolVersion, inMessage.wire.getString(), inMessage.wire.getInt() == 1);
            delimitedIds = inMessage.wire.getInt();
            // Both wire streams get the same ConnectionInfo only after the handshake, so the
            // CONNECT exchange itself ran without it.
            outMessage.wire.setConnectionInfo(connectionInfo);
            inMessage.wire.setConnectionInfo(connectionInfo);
        }
    }

    /** The connection's lock; gives the next message number. */
    static final class MessageCount {
        private int count = 0;

        synchronized int getCount() {
            // Pre-increment numbers the first message 1; after 2147483647 calls the int wraps to a
            // negative value.
            return ++count;
        }
    }

    /**
     * Synchronized on the connection, a different lock from messageCount and cachedPrepares. A
     * recycled number is handed out once, and only when it is positive, then cleared to -1;
     * otherwise the counter advances, so with nothing recycled the calls return 1, 2, 3.
     */
    synchronized int getServerCursorNumber() {
        if (recycledServerCursorNumber > 0) {
            int number = recycledServerCursorNumber;
            recycledServerCursorNumber = -1;
            return number;
        }
        return ++nextServerCursorNumber;
    }

    public QuickStatement createQuickStatement() throws SQLException {
        // Refuses with SQLState 08003 once the socket is closed.
        checkOpen();
        return new QuickStatement(this);
    }

    // Cached prepares

    void addCachedPrepare(CacheStatement statement, boolean beingExecuted) {
        synchronized (cachedPrepares) {
            // Replaces any entry already kept for this cursor. When beingExecuted is true the
            // statement is its owner at once; otherwise the prepare starts unowned and updateCache
            // may close it.
            cachedPrepares.put(statement.serverCursorNumber, new CachedPrepare(statement, beingExecuted ? statement : null));
        }
    }

    /** Adds the statement's prepare unless its cursor already has one. */
    void addCachedPrepareNoUpdate(CacheStatement statement, boolean beingExecuted) {
        // The check and the put happen under one hold of the map's monitor. The nested
        // synchronized in addCachedPrepare is reentrant, so no other thread can add an entry
        // between them.
        synchronized (cachedPrepares) {
            if (!cachedPrepares.containsKey(statement.serverCursorNumber)) {
                addCachedPrepare(statement, beingExecuted);
            }
        }
    }

    void markAsBeingExecuted(int cursor, CacheStatement statement) {
        synchronized (cachedPrepares) {
            CachedPrepare prepare = cachedPrepares.get(cursor);
            if (prepare != null) {
                // Takes ownership unconditionally, replacing any current owner; a cursor with no
                // cached prepare is left alone.
                prepare.ownedBy = statement;
            }
        }
    }

    void markAsNotBeingExecuted(int cursor, CacheStatement statement) {
        synchronized (cachedPrepares) {
            CachedPrepare prepare = cachedPrepares.get(cursor);
            // Only the owning statement, compared by identity, can release the prepare, so a stale
            // statement cannot free one that another statement has taken.
            if (prepare != null && prepare.ownedBy == statement) {
                prepare.ownedBy = null;
            }
        }
    }

    boolean noOwner(int cursor) {
        synchronized (cachedPrepares) {
            CachedPrepare prepare = cachedPrepares.get(cursor);
            // A cursor with no cached entry counts as having no owner.
            return prepare == null || prepare.ownedBy == null;
        }
    }

    boolean isOwner(int cursor, CacheStatement statement) {
        synchronized (cachedPrepares) {
            CachedPrepare prepare = cachedPrepares.get(cursor);
            // Identity comparison; an absent entry means the statement is not the owner.
            return prepare != null && prepare.ownedBy == statement;
        }
    }

    /** Closes the server cursors of the cached prepares that no statement is using. */
    void updateCache() throws SQLException {
        // The lock order is messageCount, then cachedPrepares; a path that took them the other way
        // round could deadlock with this one.
        synchronized (messageCount) {
            synchronized (cachedPrepares) {
                Iterator<CachedPrepare> iter = cachedPrepares.values().iterator();
                while (iter.hasNext()) {
                    CachedPrepare prepare = iter.next();
                    // Owned prepares stay cached. Each unowned one gets its own CLOSE_STATEMENT
                    // message, and no reply is read here.
                    if (prepare.ownedBy == null) {
                        outMessage.wire.writeHeader(prepare.serverCursorNumber, CLOSE_STATEMENT);
                        outMessage.send(messageCount.getCount());
                        // Removal through the iterator avoids ConcurrentModificationException.
                        // Because it follows the send, a send that throws leaves the current entry
                        // cached while the earlier ones are already gone.
                        iter.remove();
                    }
                }
            }
        }
    }

    void addPrePreparseCache(String sql, CacheStatement statement) {
        synchronized (prePreparseCache) {
            // One entry per SQL text; a later statement with the same text replaces the earlier
            // entry.
            prePreparseCache.put(sql, new CachedSQL(statement));
        }
    }

    /** Keeps a closed statement to hand out again from createStatement. */
    void poolStatement(CacheStatement statement) {
        synchronized (statementPool) {
            // The class check is exact, so subclasses are never pooled. When 16 statements are
            // already held, or the statement is not poolable, it is not kept.
            if (statement.poolable && statement.getClass() == CacheStatement.class && statementPool.size() < 16) {
                statementPool.add(statement);
            }
        }
    }

    static final class CachedPrepare {
        final int serverCursorNumber;
        final int statementType;
        final int hasReturnValue;
        final boolean multipleResultSets;
        final String sqlText;
        final SysList parameterInfo;
        final Class<?> statementClass;
        final ArrayList<CacheStatement.Column> columns;
        final ArrayList<CacheStatement.Parameter> parameters;
        /**
         * The statement currently executing on this cursor, or null when the prepare is free for
         * updateCache to close; it changes only under the cachedPrepares monitor.
         */
        CacheStatement ownedBy;

        CachedPrepare(CacheStatement statement, CacheStatement owner) {
            serverCursorNumber = statement.serverCursorNumber;
            statementType = statement.statementType;
            hasReturnValue = statement.hasReturnValue;
            multipleResultSets = statement.multipleResultSets;
            sqlText = statement.sqlText;
            // Missing parameter info stays null, which matches relies on to compare the no-info
            // case.
            parameterInfo = statement.additionalParameterInfo == null ? null : statement.additionalParameterInfo.cloneMe();
            statementClass = statement.getClass();
            // A null column list is stored as an empty one; a non-null list is copied into a new
            // ArrayList that holds the same Column objects.
            columns = statement.columns == null ? new ArrayList<CacheStatement.Column>() : new ArrayList<CacheStatement.Column>(statement.columns);
            parameters = statement.saveParameterInfo();
            ownedBy = owner;
        }

        boolean matches(CacheStatement statement) {
            // The class and the SQL text must both match exactly, so a prepare cached by one
            // statement class is never reused by another.
            if (statementClass != statement.getClass() || !sqlText.equals(statement.sqlText)) {
                return false;
            }
            // If either side lacks parameter info, they match only when both lack it: null against
            // null matches, null against a list does not.
            if (parameterInfo == null || statement.additionalParameterInfo == null) {
                return parameterInfo == statement.additionalParameterInfo;
            }
            return CacheStatement.compareParInfoString(parameterInfo, statement.additionalParameterInfo);
        }
    }

    static final class CachedSQL {
        final int resultSetConcurrency;
        final int hasReturnValue;
        final ArrayList<CacheStatement.Parameter> parameters;
        final String sqlText;
        final int statementType;
        final SysList additionalParameterInfo;

        CachedSQL(CacheStatement statement) {
            resultSetConcurrency = statement.resultSetConcurrency;
            hasReturnValue = statement.hasReturnValue;
            parameters = statement.saveParameterInfo();
            sqlText = statement.sqlText;
            statementType = statement.statementType;
            // Requires a non-null additionalParameterInfo, since cloneMe is called on it directly.
            additionalParameterInfo = statement.additionalParameterInfo.cloneMe();
        }
    }

    public int getSQLDialect() {
        return sqlDialect;
    }

    /**
     * Stored only; a statement gets the dialect when createStatement hands out a pooled one.
     */
    public void setSQLDialect(int dialect) {
        sqlDialect = dialect;
    }

    private void checkOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Connection not open", "08003");
        }
    }

    /** Checks the connection is open; a sensitive result set is given as an insensitive one. */
    private int statementResultSetType(int resultSetType) throws SQLException {
        checkOpen();
        return resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE ? ResultSet.TYPE_SCROLL_INSENSITIVE : resultSetType;
    }

    private void closeSocket() {
        try {
            // An IOException on close is swallowed, so close() and the handshake failure path
            // never throw from here.
            socket.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    // java.sql.Connection

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // The open check in statementResultSetType runs before the pool is touched, so a closed
        // connection never hands out a pooled statement.
        resultSetType = statementResultSetType(resultSetType);
        synchronized (statementPool) {
            if (!statementPool.isEmpty()) {
                // Takes the most recently pooled statement and resets what a new one would start
                // with: open, no result set, no timeout, no field size limit, closeOnCompletion
                // off, the requested type and concurrency, and the connection's dialect.
                CacheStatement statement = statementPool.remove(statementPool.size() - 1);
                statement.closed = false;
                statement.myResultSet = null;
                statement.queryTimeout = 0;
                statement.setMaxFieldSize(0);
                statement.closeOnCompletion = false;
                statement.resultSetType = resultSetType;
                statement.resultSetConcurrency = resultSetConcurrency;
                statement.setSQLDialect(sqlDialect);
                return statement;
            }
        }
        return new CacheStatement(this, resultSetType, resultSetConcurrency, null);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The holdability argument is ignored; getHoldability keeps reporting the connection's
        // value.
        return createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        resultSetType = statementResultSetType(resultSetType);
        return new CachePreparedStatement(this, sql, resultSetType, resultSetConcurrency, null);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    private PreparedStatement prepareStatement(String sql, String autoGeneratedKeyColumn) throws SQLException {
        checkOpen();
        return new CachePreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, autoGeneratedKeyColumn);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // RETURN_GENERATED_KEYS is passed on as the string "-1" in place of a column name; any
        // other value means no key column, given as null.
        return prepareStatement(sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? "-1" : null);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Exactly one column is allowed, so an empty array also fails with IM001. An index such as
        // {3} is passed on as the text "3".
        if (columnIndexes.length != 1) {
            throw new SQLException("Only a single auto-generated key allowed", "IM001");
        }
        return prepareStatement(sql, Integer.toString(columnIndexes[0]));
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        if (columnNames.length != 1) {
            throw new SQLException("Only a single auto-generated key allowed", "IM001");
        }
        return prepareStatement(sql, columnNames[0]);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        resultSetType = statementResultSetType(resultSetType);
        // Sensitive requests become insensitive here too, as for the other statement kinds.
        return new CacheCallableStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public String nativeSQL(String sql) throws SQLException {
        // The text comes back unchanged; no escape translation is done.
        return sql;
    }

    private void execute(String sql) throws SQLException {
        // A short-lived statement, possibly a pooled one; closing it in finally runs even when the
        // update throws.
        Statement statement = createStatement();
        try {
            statement.executeUpdate(sql);
        } finally {
            statement.close();
        }
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        execute(autoCommit ? "SET AUTOCOMMIT TRUE" : "SET AUTOCOMMIT FALSE");
        // The field changes only after the command ran, so a failure leaves getAutoCommit at its
        // old value.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        // Reports the cached field; the server is not asked.
        return autoCommit;
    }

    public void commit() throws SQLException {
        // Sent as plain SQL whatever autoCommit says.
        execute("COMMIT");
    }

    public void rollback() throws SQLException {
        execute("ROLLBACK");
    }

    public void close() throws SQLException {
        // Only the socket is closed. No CLOSE_STATEMENT goes out for cached prepares, and the
        // statement pool is not emptied.
        closeSocket();
    }

    public boolean isClosed() throws SQLException {
        // Socket.isClosed becomes true only after a local close, so a link that the peer dropped
        // still reads as open.
        return socket.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        throw notSupported();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        // Stored only; nothing is sent to the server.
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    public void setCatalog(String catalog) throws SQLException {
        // catalogs are not used
    }

    public String getCatalog() throws SQLException {
        return null;
    }

    public void setTransactionIsolation(int level) throws SQLException {
        // Stored only and not range-checked, so any int is accepted and later returned.
        transactionIsolation = level;
    }

    public int getTransactionIsolation() throws SQLException {
        return transactionIsolation;
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
        // no warnings are kept
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        // A new empty map on each call, so changes made to it are not kept.
        return new HashMap<String, Class<?>>();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw notSupported();
    }

    public void setHoldability(int holdability) throws SQLException {
        this.holdability = holdability;
    }

    public int getHoldability() throws SQLException {
        return holdability;
    }

    public Savepoint setSavepoint() throws SQLException {
        throw notSupported();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw notSupported();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw notSupported();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw notSupported();
    }

    public Clob createClob() throws SQLException {
        throw notSupported();
    }

    public Blob createBlob() throws SQLException {
        throw notSupported();
    }

    public NClob createNClob() throws SQLException {
        throw notSupported();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw notSupported();
    }

    public boolean isValid(int timeout) throws SQLException {
        // The timeout is ignored; the answer comes from the local isClosed check, with no round
        // trip.
        return !isClosed();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Properties.setProperty throws NullPointerException for a null name or value instead of
        // removing the entry.
        clientInfo.setProperty(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        clientInfo.putAll(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return clientInfo.getProperty(name);
    }

    public Properties getClientInfo() throws SQLException {
        // Returns the live Properties, so changes made by the caller show up in later
        // getClientInfo calls.
        return clientInfo;
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw notSupported();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw notSupported();
    }

    public void setSchema(String schema) throws SQLException {
        this.schema = schema;
    }

    public String getSchema() throws SQLException {
        return schema;
    }

    public void abort(Executor executor) throws SQLException {
        // The executor is not used; the socket is closed on the calling thread.
        close();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // Stored only; the socket is given no timeout from this value.
        networkTimeout = milliseconds;
    }

    public int getNetworkTimeout() throws SQLException {
        return networkTimeout;
    }
}
