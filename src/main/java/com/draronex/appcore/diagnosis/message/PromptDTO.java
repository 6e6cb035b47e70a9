/*
 * Bean for one node of a prompt topology, holding a name and abbreviation, topology and node kind,
 * fit status, selection flag and trouble-code count, plus lines and child nodes. forks holds
 * further PromptDTO instances, so a node can head a tree of any depth. Every field is private and
 * is reached through a matching getter and setter pair, the shape that bean-based JSON mappers
 * read and write.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;

public class PromptDTO implements Serializable {
    private String name;
    private String abbr;
    private int topotype;//1: System 2: Command
    private int nodetype;//1: ecu  2: BUS
    private int status;// 1: fit 2: unfit
    private String string;
    private int checked;// 1: selected 0: unselected
    private int dtccount;
    private ArrayList<LinesDTO> lines;
    private ArrayList<PromptDTO> forks;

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

    public int getTopotype() {
        return topotype;
    }

    public void setTopotype(int topotype) {
        this.topotype = topotype;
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

    public ArrayList<LinesDTO> getLines() {
        return lines;
    }

    public void setLines(ArrayList<LinesDTO> lines) {
        this.lines = lines;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this node; it is null until
     * a list is set.
     */
    public ArrayList<PromptDTO> getForks() {
        return forks;
    }

    public void setForks(ArrayList<PromptDTO> forks) {
        this.forks = forks;
    }

}
