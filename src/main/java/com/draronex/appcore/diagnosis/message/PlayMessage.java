/*
 * Serializable table of string rows, with an alignment and width scale for each column, a selected
 * row index and a flag for notices when a row is selected.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class PlayMessage implements Serializable {
    public static enum Alignment {
        LEFT, CENTER, RIGHT
    }

    public static class Column implements Serializable {
        public Alignment alignment;
        public float widthScale;
    }

    public static class Row implements Serializable {
        public String[] cols;
    }

    public boolean notifyWhenSelectRow;
    public int selectedIndex;
    public String title;
    public Column[] columns;
    public Row[] rows;
}
