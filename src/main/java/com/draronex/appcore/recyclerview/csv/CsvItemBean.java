package com.draronex.appcore.recyclerview.csv;

import com.draronex.appcore.recyclerview.XPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of an exported data stream CSV: the item's name and unit and its numeric values,
 * each with the frame's time in ms.
 */
public class CsvItemBean {
    public String name;
    /** Empty when the export wrote no unit ("N/A"). */
    public String unit;
    public List<XPoint> xPoints = new ArrayList<>();
}
