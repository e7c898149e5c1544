/*
 * Reads variable changes and variables still to register, and writes back applied updates and
 * registration flags. MetadataDAOImpl wraps each write in a transaction.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

public interface VariableDAO {

    Collection<VariableChange> getVariableChanges();

    void updateVariableChanges(Collection<VariableUpdate> variableUpdates);

    Collection<Variable> getVariablesToRegister();

    void updateRegisteredVariables(Collection<Variable> variables);
}
