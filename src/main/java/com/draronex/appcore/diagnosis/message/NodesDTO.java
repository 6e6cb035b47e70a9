/*
 * Describes one node of a topology line in LinesDTO: name, abbr, node type, fit status, selection,
 * dtccount and a string field. The codes are plain ints as the inline comments list them, and
 * nothing limits them to those values.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * A node (ECU or bus) on a topology line.
 */
public class NodesDTO implements Serializable {
    private String name;
    private String abbr;
    /**
     * A new node holds 0, which is neither type until setNodetype is called.
     */
    private int nodetype;//1: ecu  2: BUS
    private int status;// 1: fit 2: unfit
    private String string;
    /**
     * An int rather than a boolean; a new node holds 0, so it starts unselected.
     */
    private int checked;// 1: selected 0: unselected
    private int dtccount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public int getNodetype() {
        return nodetype;
    }

    public void setNodetype(int nodetype) {
        this.nodetype = nodetype;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public int getDtccount() {
        return dtccount;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }
}
