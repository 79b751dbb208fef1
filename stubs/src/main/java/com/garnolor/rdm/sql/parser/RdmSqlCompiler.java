// Stand-in for the host's RdmSqlCompiler: the SQL filter compiler; here only its parser error type,
// which RdmCompilerColumnReplacer reports.
package com.garnolor.rdm.sql.parser;

public class RdmSqlCompiler {

    /** One error found in an expression, with the position (0-based) it was found at. */
    public static class RdmParserError {
        private final String error;
        private final int position;

        public RdmParserError(String error, int position) {
            this.error = error;
            this.position = position;
        }

        public String getError() {
            return error;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public String toString() {
            return error + " at " + position;
        }
    }
}
