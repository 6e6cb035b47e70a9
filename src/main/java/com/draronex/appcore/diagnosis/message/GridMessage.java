/*
 * Serializable table with a title and rows of string cells, written to JSON by hand; the message
 * formats the title and passes rows to GridRow.toJsonArrayString, which joins each row's
 * toJsonString.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class GridMessage implements Serializable {
    public static class GridRow implements Serializable {
        public String[] cols;

        public String toJsonString() {
            // A null cols array gives {"cols":null} and an empty one gives {"cols":[]}; otherwise
            // cells are joined, so {"a", null} gives {"cols":["a","null"]}.
            if (this.cols == null) {
                return "{\"cols\":null}";
            } else if (this.cols.length == 0) {
                return "{\"cols\":[]}";
            }
            String result = "[";
            for (String col : cols) {
                // Each cell is escaped and wrapped in quotes, so a null cell becomes the quoted text
                // "null".
                result += "\"" + CDSMessage.escapeJson(String.valueOf(col)) + "\",";
            }
            // Drops the trailing comma left after the last cell.
            if (result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
            result += "]";
            return String.format(Locale.ENGLISH, "{\"cols\":%s}", result);
        }

        public static String toJsonArrayString(GridRow[] rows) {
            // A null array gives the bare literal null and an empty one gives []; each row must be
            // non-null because toJsonString is called on it.
            if (rows == null) {
                return "null";
            } else if (rows.length == 0) {
                return "[]";
            }
            String result = "[";
            for (GridRow row : rows) {
                result += row.toJsonString() + ",";
            }
            if (result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
            result += "]";
            return result;
        }
    }

    public String title;
    public GridRow[] rows;

    public String toJsonString() {
        // A null title becomes the quoted text "null", not an empty string.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s}", CDSMessage.escapeJson(String.valueOf(this.title)), GridRow.toJsonArrayString(this.rows));
    }
}
