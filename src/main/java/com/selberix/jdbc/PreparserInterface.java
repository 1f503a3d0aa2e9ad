/*
 * Contract for turning SQL text into a statement type, rewritten text and parameter descriptions;
 * the factory always builds a Preparser, and preparse must run before the getters.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.StatementTypes;

import java.util.ArrayList;
import java.util.List;

public interface PreparserInterface {

    static PreparserInterface createPreparser(String sql, boolean delimitedIds, int mode) {
        return new Preparser(sql, delimitedIds, mode);
    }

    void preparse();

    int getStatementType();

    int getParametersCount();

    List<StatementTypes.Parameter> getParameters();

    String getPreparsedSQL();

    SysList getParamInfo();

    ArrayList<ExecParameter> getExecParams();
}
