/*
 * Combines the variable and hierarchy DAOs behind the single MetadataDAO interface and passes
 * every call straight through, with no logic of its own. Its write methods are transactional. When
 * a caller goes through this service, the hierarchy DAO's own transactional update joins the
 * transaction started here under default propagation rather than opening a new one.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetadataDAOImpl implements MetadataDAO {

    /**
     * Both delegates are injected through the constructor and never replaced.
     */
    private final VariableDAO variableDAO;
    private final HierarchyDAO hierarchyDAO;

    @Autowired
    public MetadataDAOImpl(VariableDAO variableDAO, HierarchyDAO hierarchyDAO) {
        this.variableDAO = variableDAO;
        this.hierarchyDAO = hierarchyDAO;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return variableDAO.getVariableChanges();
    }

    @Override
    @Transactional
    public void updateVariableChanges(Collection<VariableUpdate> changes) {
        variableDAO.updateVariableChanges(changes);
    }

    @Override
    public Collection<Variable> getVariablesToRegister() {
        return variableDAO.getVariablesToRegister();
    }

    @Override
    @Transactional
    public void updateRegisteredVariables(Collection<Variable> variables) {
        variableDAO.updateRegisteredVariables(variables);
    }

    @Override
    public Collection<Hierarchy> getHierarchiesToRegister() {
        return hierarchyDAO.getHierarchiesToRegister();
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return hierarchyDAO.getHierarchyVariablesToRegister();
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        hierarchyDAO.updateRegisteredHierarchyVariables(hierVars);
    }
}
