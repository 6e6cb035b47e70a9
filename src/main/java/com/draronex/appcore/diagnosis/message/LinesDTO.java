package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

/**
 * A line of a topology diagram (PromptDTO) and the nodes on it.
 */
public class LinesDTO implements Serializable {
    private String name;
    private List<NodesDTO> nodes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<NodesDTO> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodesDTO> nodes) {
        this.nodes = nodes;
    }
}
