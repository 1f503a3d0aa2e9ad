/*
 * Scans SQL text once, character by character, to find the statement type and build a rewritten
 * text plus a parameter description. Comments, quoted text, numbers, words and punctuation are
 * each consumed as one token. In DML, string and number literals become '?' markers with their
 * values kept, and empty CALL arguments get their own markers. A SELECT that reads one table's
 * rows can get ",%ID " inserted before its FROM. The EXEC form skips the rewrite and only collects
 * named arguments. preparse must run before any getter returns results.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.StatementTypes;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a statement's type and its parameters: '?' markers, and in DML the string and number literals,
 * which it replaces by markers, and the omitted arguments of a CALL.
 */
class Preparser implements PreparserInterface {

    /**
     * Skips leading whitespace, '{' and '(', captures an optional "? =" as group 1 and the first
     * word as group 2; "{? = call p(?)}" gives "? = " and "call".
     */
    private static final Pattern FIRST_WORD = Pattern.compile("^[\\s{(]*(\\?\\s*=\\s*)?([A-Za-z]+)");
    /**
     * A quoted literal that directly follows one of these words is kept in the text rather than
     * turned into a marker.
     */
    private static final Pattern TYPED_LITERAL = Pattern.compile("DATE|TIME|TIMESTAMP|INTERVAL");
    /**
     * Any of these words at top level means the rows may not be one table's rows, so no %ID is
     * added.
     */
    private static final Pattern NOT_ONE_TABLE = Pattern.compile("DISTINCT|GROUP|UNION|INTERSECT|EXCEPT");
    private static final Pattern EXEC_ARGUMENT = Pattern.compile("@(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|([-+]?[\\d.]+(?:[eE][-+]?\\d+)?))");

    private final String sql;
    private final boolean delimitedIds;
    private final int mode;
    private final StringBuilder out = new StringBuilder();
    private final ArrayList<StatementTypes.Parameter> parameters = new ArrayList<StatementTypes.Parameter>();
    /**
     * Runs parallel to parameters, with one {java.sql.Types code, source text length} pair each;
     * '?' markers and empty CALL arguments get {0, 0}.
     */
    private final ArrayList<int[]> literalInfo = new ArrayList<int[]>();
    /**
     * Filled once at the end of preparse: the parameter count, then each type and length pair.
     */
    private final SysList paramInfo = new SysList();
    private int statementType;
    /**
     * Set only for the EXEC form, and stays null otherwise.
     */
    private ArrayList<ExecParameter> execParams;

    Preparser(String sql, boolean delimitedIds, int mode) {
        this.sql = sql;
        this.delimitedIds = delimitedIds;
        this.mode = mode;
    }

    /**
     * Every getter below reads state that this method fills, so it must be called first, and only
     * once per instance because the builders only grow.
     */
    public void preparse() {
        statementType = typeOf(sql);
        // typeOf maps CALL, EXEC and EXECUTE to CALL, and the prefix test picks out both EXEC
        // spellings.
        if (statementType == StatementTypes.CALL && sql.trim().toUpperCase().startsWith("EXEC")) {
            // EXEC[UTE] proc @name = literal, ...: the arguments go by name, the text stays as it is
            execParams = new ArrayList<ExecParameter>();
            Matcher matcher = EXEC_ARGUMENT.matcher(sql);
            while (matcher.find()) {
                // A quoted value has its doubled quotes collapsed, so 'O''Brien' gives O'Brien; a
                // number becomes a BigDecimal.
                Object value = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : new BigDecimal(matcher.group(3));
                execParams.add(new ExecParameter(matcher.group(1).toUpperCase(), CacheStatement.Parameter.INPUT, value));
            }
            out.append(sql);
            // The text carries no markers, so the parameter description is just a zero count.
            paramInfo.set(0);
            return;
        }
        // Literals become markers only when the type code lies between SELECT and CALL_WITH_RESULT
        // inclusive, so this depends on the numeric order of those StatementTypes constants.
        boolean replace = statementType >= StatementTypes.SELECT && statementType <= StatementTypes.CALL_WITH_RESULT;
        boolean call = statementType == StatementTypes.CALL || statementType == StatementTypes.CALL_WITH_RESULT;
        boolean numbers = true; // false in ORDER BY and GROUP BY, where a number names a column
        // True means no %ID is wanted: mode 0 turns the feature off, and only a SELECT gets it.
        boolean idAdded = mode == 0 || statementType != StatementTypes.SELECT;
        int idAt = -1; // where %ID goes, when the rows are one table's rows
        String previousWord = "";
        // Holds the kind of the last non-whitespace token: 'a' for a word, '0' for a number, the
        // quote character, or the punctuation character itself.
        char previous = 0;
        int depth = 0;
        int length = sql.length();
        // Each branch sets end just past the token it consumed, and i jumps there at the bottom of
        // the loop.
        for (int i = 0; i < length; ) {
            char c = sql.charAt(i);
            char next = i + 1 < length ? sql.charAt(i + 1) : 0;
            int end = i + 1;
            // A line comment is copied up to, but not including, its newline, which is then
            // handled as ordinary punctuation.
            if (c == '-' && next == '-') {
                end = sql.indexOf('\n', i);
                end = end < 0 ? length : end;
                out.append(sql, i, end);
            } else if (c == '/' && next == '*') {
                end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("Unterminated comment");
                }
                end += 2;
                out.append(sql, i, end);
            } else if (c == '\'' || c == '"') {
                end = closingQuote(i, c);
                // This catches typed literals such as the quoted text after TIMESTAMP, which must
                // stay inline.
                boolean typed = previous == 'a' && TYPED_LITERAL.matcher(previousWord).matches();
                // The literal is kept verbatim outside DML, for a double-quoted identifier when
                // delimitedIds is set, and for typed literals.
                if (!replace || (c == '"' && delimitedIds) || typed) {
                    out.append(sql, i, end);
                } else {
                    // Strips the quotes and collapses doubled quote characters, so 'it''s' becomes
                    // it's, recorded with length 4.
                    String value = sql.substring(i + 1, end - 1).replace("" + c + c, "" + c);
                    literal(value, Types.VARCHAR, value.length());
                }
                previous = c;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
                end = numberEnd(i);
                String text = sql.substring(i, end);
                // After ORDER BY or GROUP BY a number names a column, so in "ORDER BY 2" the 2
                // stays in the text.
                if (replace && numbers) {
                    number(text);
                } else {
                    out.append(text);
                }
                previous = '0';
            } else if (Character.isLetter(c) || c == '_' || c == '%' || c == '@' || c == '#' || c == '$') {
                while (end < length && (Character.isLetterOrDigit(sql.charAt(end)) || "_%@#$".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                String word = sql.substring(i, end).toUpperCase();
                // Numbers stay inline from ORDER BY or GROUP BY until a later HAVING turns
                // replacement back on.
                if (word.equals("BY") && (previousWord.equals("ORDER") || previousWord.equals("GROUP"))) {
                    numbers = false;
                } else if (word.equals("HAVING")) {
                    numbers = true;
                } else if (word.equals("FROM") && depth == 0 && !idAdded) {
                    idAt = out.length();
                    idAdded = true;
                } else if (depth == 0 && NOT_ONE_TABLE.matcher(word).matches()) {
                    idAt = -1;
                    idAdded = true;
                }
                out.append(sql, i, end);
                previousWord = word;
                previous = 'a';
            } else if (c == '?') {
                // A '?' marker has no value; the caller binds it.
                parameters.add(new StatementTypes.Parameter('?', null));
                literalInfo.add(new int[] {0, 0});
                out.append(c);
                previous = c;
            } else if (c != '{' && c != '}') {
                // Inside a CALL's argument list, a comma after '(' or ',' or a ')' after ',' means
                // an argument was left out, so "p(?,,?)" becomes "p(?,?,?)" with a 'd' parameter;
                // "p()" adds none.
                if (call && depth == 1 && ((c == ',' && (previous == ',' || previous == '(')) || (c == ')' && previous == ','))) {
                    parameters.add(new StatementTypes.Parameter('d', null));
                    literalInfo.add(new int[] {0, 0});
                    out.append('?');
                }
                // Depth is updated after the check above, so the ')' that closes the argument list
                // is still tested at depth 1.
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                out.append(c);
                // Whitespace leaves previous unchanged, so "p( , ?)" still counts as an omitted
                // first argument.
                previous = Character.isWhitespace(c) ? previous : c;
            }
            i = end;
        }
        // The insertion is done once, after the scan, so that no recorded output position shifts
        // while scanning.
        if (idAt >= 0) {
            out.insert(idAt, ",%ID ");
        }
        // Example: "WHERE a = 'xy' AND b = ?" gives 2, then 12 and 2 for the VARCHAR literal, then
        // 0 and 0 for the marker.
        paramInfo.set(parameters.size());
        for (int[] info : literalInfo) {
            paramInfo.set(info[0]);
            paramInfo.set(info[1]);
        }
    }

    /**
     * "? = CALL" gives CALL_WITH_RESULT and any other word after "? =" gives OTHER; text with no
     * leading word at all also gives OTHER.
     */
    static int typeOf(String sql) {
        Matcher matcher = FIRST_WORD.matcher(sql);
        if (!matcher.find()) {
            return StatementTypes.OTHER;
        }
        String word = matcher.group(2).toUpperCase();
        if (matcher.group(1) != null) {
            return word.equals("CALL") ? StatementTypes.CALL_WITH_RESULT : StatementTypes.OTHER;
        }
        switch (word) {
            case "SELECT":
                return StatementTypes.SELECT;
            case "INSERT":
                return StatementTypes.INSERT;
            case "UPDATE":
                return StatementTypes.UPDATE;
            case "DELETE":
                return StatementTypes.DELETE;
            case "CALL":
            case "EXEC":
            case "EXECUTE":
                return StatementTypes.CALL;
            case "ALTER":
            case "DROP":
                return StatementTypes.ALTER_DROP;
            case "CREATE":
                return StatementTypes.DDL_OTHER;
            default:
                return StatementTypes.OTHER;
        }
    }

    /**
     * Returns the index just past the closing quote, and a doubled quote does not close the
     * literal: for 'a''b' starting at 0 the result is 6.
     */
    private int closingQuote(int start, char quote) {
        for (int i = start + 1; i < sql.length(); i++) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        throw new IllegalArgumentException("Unterminated literal at position " + start);
    }

    /**
     * Consumes digits and dots, so "1.2.3" is one token, then an exponent only when a digit
     * follows it: in "1e+5" the whole text is the number, but in "1e" the e is left for the word
     * branch.
     */
    private int numberEnd(int start) {
        int i = start;
        while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
            i++;
        }
        if (i + 1 < sql.length() && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
            int j = i + 1;
            if (sql.charAt(j) == '+' || sql.charAt(j) == '-') {
                j++;
            }
            if (j < sql.length() && Character.isDigit(sql.charAt(j))) {
                i = j;
                while (i < sql.length() && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Picks the narrowest type: an exponent gives DOUBLE, a dot or more than 63 bits gives
     * DECIMAL, more than 31 bits gives BIGINT, and the rest give INTEGER; "3000000000" needs 32
     * bits, so it becomes BIGINT.
     */
    private void number(String text) {
        if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            literal(Double.valueOf(text), Types.DOUBLE, text.length());
            return;
        }
        BigDecimal value = new BigDecimal(text);
        if (text.indexOf('.') >= 0 || value.toBigInteger().bitLength() > 63) {
            literal(value, Types.DECIMAL, text.length());
        } else if (value.toBigInteger().bitLength() > 31) {
            literal(value.longValue(), Types.BIGINT, text.length());
        } else {
            literal(value.intValue(), Types.INTEGER, text.length());
        }
    }

    /**
     * Records the value as a constant parameter with its type and source length, and emits a
     * marker in its place.
     */
    private void literal(Object value, int type, int length) {
        parameters.add(new StatementTypes.Parameter('c', value));
        literalInfo.add(new int[] {type, length});
        out.append('?');
    }

    public int getStatementType() {
        return statementType;
    }

    public int getParametersCount() {
        return parameters.size();
    }

    /**
     * Returns the working list itself, so changes made by the caller show up here too.
     */
    public List<StatementTypes.Parameter> getParameters() {
        return parameters;
    }

    public String getPreparsedSQL() {
        return out.toString();
    }

    public SysList getParamInfo() {
        return paramInfo;
    }

    public ArrayList<ExecParameter> getExecParams() {
        return execParams;
    }
}
