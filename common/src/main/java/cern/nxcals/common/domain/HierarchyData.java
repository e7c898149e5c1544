/*
 * Holds one hierarchy node: its name, description, path and a mutable set of variables. Jackson
 * creates a node from all four properties, while the builder derives the path from a parent node.
 * Equality and hash use the path alone, so two nodes with the same path are equal whatever their
 * variables.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A node of the hierarchy tree with the variables hung in it. A node is known by its path: the root's is "/", a
 * child's is its parent's path followed by its name ("/a", "/a/b").
 */
@Getter
@ToString
@EqualsAndHashCode(of = "nodePath")
public class HierarchyData {
    private static final String SEPARATOR = "/";

    /**
     * One instance for all callers, and its variable set can be changed through addVariable.
     */
    public static final HierarchyData ROOT = new HierarchyData("ROOT", null, SEPARATOR, new HashSet<>());

    private final String hierarchyName;
    private final String description;
    private final String nodePath;
    private final Set<VariableData> variables;

    @JsonCreator
    HierarchyData(@JsonProperty("hierarchyName") String hierarchyName,
            @JsonProperty("description") String description,
            @JsonProperty("nodePath") String nodePath,
            @JsonProperty("variables") Set<VariableData> variables) {
        this.hierarchyName = hierarchyName;
        this.description = description;
        this.nodePath = nodePath;
        // Copies the given set, so later changes to the caller's set do not reach this node. A
        // null set becomes empty.
        this.variables = variables == null ? new HashSet<>() : new HashSet<>(variables);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void addVariable(VariableData variable) {
        // If an equal variable is already present, the set stays unchanged.
        variables.add(variable);
    }

    public void removeVariable(VariableData variable) {
        variables.remove(variable);
    }

    public static class Builder {
        private String hierarchyName;
        private HierarchyData parent;
        private String description;

        public Builder hierarchyName(String hierarchyName) {
            this.hierarchyName = hierarchyName;
            return this;
        }

        public Builder parent(@NonNull HierarchyData parent) {
            this.parent = parent;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public HierarchyData build() {
            String parentPath = parent.getNodePath();
            // Avoids a double separator under the root: parent "/" with name "a" gives "/a", and
            // parent "/a" with name "b" gives "/a/b".
            String prefix = parentPath.endsWith(SEPARATOR) ? parentPath : parentPath + SEPARATOR;
            // parent must be set first, or getNodePath above throws a NullPointerException. The
            // new node starts with no variables, and the parent is left unchanged.
            return new HierarchyData(hierarchyName, description, prefix + hierarchyName, new HashSet<>());
        }
    }
}
