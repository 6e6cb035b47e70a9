package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class GridMessage implements Serializable {
    public static class GridRow implements Serializable {
        public String[] cols;

        public String toJsonString() {
            // Null cols give "cols":null, while an empty array gives "cols":[]. The two cases stay
            // distinct in the output.
            if (this.cols == null) {
                return "{\"cols\":null}";
            } else if (this.cols.length == 0) {
                return "{\"cols\":[]}";
            }
            String result = "[";
            for (String col : cols) {
                // Each cell is escaped and wrapped in quotes, so a null cell becomes the quoted text
                // "null".
                result += "\"" + escapeJson(String.valueOf(col)) + "\",";
            }
            // Drops the trailing comma. For example, cells a and b give "a","b", and the result
            // becomes ["a","b"].
            if (result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
            result += "]";
            return String.format(Locale.ENGLISH, "{\"cols\":%s}", result);
        }

        public static String toJsonArrayString(GridRow[] rows) {
            // A null rows array yields the bare literal null, not [].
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

        static String escapeJson(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            return sb.toString();
        }
    }

    public String title;
    public GridRow[] rows;

    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s}", GridRow.escapeJson(String.valueOf(this.title)), GridRow.toJsonArrayString(this.rows));
    }
}
