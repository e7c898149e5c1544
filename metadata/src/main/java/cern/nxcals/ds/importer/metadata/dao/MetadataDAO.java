/*
 * Single entry point for the metadata database work. It reads variable changes, variables and
 * hierarchy data still to register, and writes back updates and registration flags; every write
 * method is declared transactional.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

public interface MetadataDAO {

    Collection<VariableChange> getVariableChanges();

    /**
     * Under Spring's default rules, a runtime exception from a write rolls back all rows of that
     * call.
     */
    @Transactional
    void updateVariableChanges(Collection<VariableUpdate> variableUpdates);

    Collection<Variable> getVariablesToRegister();

    @Transactional
    void updateRegisteredVariables(Collection<Variable> variables);

    Collection<Hierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    @Transactional
    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars);
}
