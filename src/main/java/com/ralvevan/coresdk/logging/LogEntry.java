package com.ralvevan.coresdk.logging;

/**
 * One row of the Logs table. Deployment and event type are fixed at construction; subclasses fill
 * logMessage.
 */
public abstract class LogEntry {
    /**
     * Declaration order is the column order in the created table and the value of getIndex.
     * Reordering constants changes both.
     */
    public enum LogColumn {
        LogId("logId", "INTEGER", "PRIMARY KEY AUTOINCREMENT"),
        DeploymentId("deploymentId", "INTEGER", "DEFAULT 0"),
        LogMessage ("logMessage", "TEXT", ""),
        LogType ("logType", "INTEGER", "DEFAULT 0");
        private final String columnName;
        private final String columnType;
        private final String constraints;

        LogColumn(final String columnName, final String columnType, final String constraints) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.constraints = constraints;
        }

        public static String createTableSql() {
            final StringBuilder query = new StringBuilder();
            query.append(" CREATE TABLE IF NOT EXISTS '")
                    .append(getTableName())
                    .append("'")
                    .append(" (");
            for (final LogColumn col : values()) {
                query.append("'").append(col.getColumnName()).append("'").append(" ").append(col.getColumnType()).append(" ").append(col.getConstraints()).append(",");
            }
            // Drops the trailing comma after the last column, e.g. "'logType' INTEGER DEFAULT 0,"
            // becomes "'logType' INTEGER DEFAULT 0". Math.max keeps the length from going
            // negative.
            query.setLength(Math.max(query.length() - 1, 0));
            query.append(")");
            return query.toString();
        }

        public static String getTableName() {
            return "Logs";
        }

        public String getConstraints() {
            return constraints;
        }

        public String getColumnType() {
            return columnType;
        }

        public int getIndex() {
            return this.ordinal();
        }

        public String getColumnName() {
            return columnName;
        }
    }

    private final LogEventType logEventType;
    private final long deploymentId;
    /**
     * Package-private so subclasses can set it while building. It stays null if building throws.
     */
    String logMessage;

    protected LogEntry(final LogEventType logEventType, final long deploymentId) {
        this.logEventType = logEventType;
        this.deploymentId = deploymentId;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public String getMessage() {
        return logMessage;
    }

    LogEventType getType() {
        return logEventType;
    }
}
