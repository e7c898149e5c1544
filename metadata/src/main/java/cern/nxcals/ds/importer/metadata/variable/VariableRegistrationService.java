package cern.nxcals.ds.importer.metadata.variable;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.VariableConfigData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableRegistrationException;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.api.SystemService;
import cern.nxcals.service.client.api.VariableService;

import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The service supporting renaming the variables as well as registering new ones.
 */
@Component
public class VariableRegistrationService {
    private static final Logger log = LoggerFactory.getLogger(VariableRegistrationService.class);

    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";
    static final String VARIABLE_VALUE = "value";
    private final String systemName;
    private final SystemService systemService;
    private final VariableService variableService;
    private final EntityService entityService;

    @Autowired
    public VariableRegistrationService(@Value("${nxcals.system.name}") String systemName,
            SystemService systemService, VariableService variableService,
            EntityService entityService) {

        this.systemName = Objects.requireNonNull(systemName);
        this.systemService = Objects.requireNonNull(systemService);
        this.variableService = Objects.requireNonNull(variableService);
        this.entityService = Objects.requireNonNull(entityService);
    }

    /**
     * Registers new variable for the given data.
     *
     * @param variable the variable to be registered
     * @throws VariableRegistrationException if actual registration failed (entity doesn't exist or variable can't be registered
     *                                       for whatever reason)
     */
    public void registerVariable(Variable variable) {
        // An existing variable with this name makes registration a no-op, so calling this twice
        // for the same variable is harmless.
        VariableData registeredVariable = getVariableFor(systemName, variable.getName());
        if (registeredVariable != null) {
            log.debug("The variable {} is already registered, skipping registration", variable.getName());
            return;
        }

        SystemData systemData = systemService.findByName(systemName);

        // The entity is looked up by its single key "variable_name", so it must already be
        // registered under the variable's name before the variable can point at it.
        EntityData entityData = entityService.findBySystemIdAndKeyValues(systemData.getId(),
                Collections.singletonMap(VARIABLE_NAME, variable.getName()));

        if (entityData == null) {
            throw new VariableRegistrationException(
                    String.format("The entity for variable %s has not been registered", variable.getName()));
        } else {
            // The variable reads the entity's "value" field; this is the only config entry, with
            // no validity window set here.
            VariableConfigData varConfData =
                    VariableConfigData.builder().entityId(entityData.getId()).fieldName(VARIABLE_VALUE).build();
            SortedSet<VariableConfigData> varConfSet = new TreeSet<>();
            varConfSet.add(varConfData);
            VariableData varData = VariableData.builder().systemData(systemData).variableName(variable.getName())
                    .description(variable.getDescription()).creationTime(Instant.now()).unit(variable.getUnit())
                    .configData(varConfSet).build();

            variableService.registerOrUpdateVariableFor(varData);
        }
    }

    /**
     * It checks if the new name of the variable is available.
     * If yes, it renames it, or just simply registers the changes when entity has been already renamed.
     *
     * @param change of the variable
     * @throws RenameVariableException when new name of the variable already exists.
     */
    public void changeVariable(VariableChange change) {
        // The entity is renamed before the variable, so a change whose entity was already renamed
        // by an earlier run still goes on to rename the variable.
        SystemData systemData = systemService.findByName(systemName);
        EntityData entityData = getEntityFor(change.getNewName(), systemData);

        // No entity under the new name means it still needs renaming; an existing one is taken as
        // already renamed.
        if (entityData == null) {
            renameEntity(change, systemData);
        }

        VariableData variable = getVariableFor(systemName, change.getNewName());

        // An existing variable under the new name stops the change even if the entity was just
        // renamed, leaving the entity under the new name.
        if (variable == null) {
            renameVariable(change);
        } else {
            throw new RenameVariableException(String.format("The variable '%s' already exists", change.getNewName()));
        }
    }

    /**
     * Changes the name of the entity.
     *
     * @param change     with info about change
     * @param systemData the system the entity belongs to
     */
    private void renameEntity(VariableChange change, SystemData systemData) {
        String name = change.getOldName();
        EntityData entityData = getEntityFor(name, systemData);

        // A missing old entity is only logged, so a change for an unknown name passes through
        // without error.
        if (entityData == null) {
            log.info("No entity found with {} to be changed", name);
        } else {
            // Only the key values change; the entity's id and other data are carried over from the
            // builder copy.
            EntityData newEntityData = EntityData.builder(entityData)
                    .withNewEntityKeyValues(Collections.singletonMap(VARIABLE_NAME, change.getNewName())).build();
            entityService.updateEntities(Collections.singletonList(newEntityData));
        }
    }

    /**
     * Changes the name of the variable and couple more metadatas, (description and unit) intentionally, just to get all
     * of them in
     * single point of time.
     *
     * @param change with information about new variable
     */
    private void renameVariable(VariableChange change) {
        String name = change.getOldName();
        VariableData variable = getVariableFor(systemName, name);
        // A missing old variable is only logged, so changeVariable then finishes without renaming
        // anything.
        if (variable == null) {
            log.debug("No variable found with {} name to be changed", name);
        } else {
            // Description and unit are always taken from the change, so null values there replace
            // the stored ones.
            VariableData updated =
                    variable.toBuilder().variableName(change.getNewName()).description(change.getDescription())
                            .unit(change.getUnit()).build();
            variableService.registerOrUpdateVariableFor(updated);
        }
    }

    private VariableData getVariableFor(String systemName, String variableName) {
        return variableService.findBySystemNameAndVariableName(systemName, variableName);
    }

    private EntityData getEntityFor(String name, SystemData systemData) {
        return entityService.findBySystemIdAndKeyValues(systemData.getId(),
                Collections.singletonMap(VARIABLE_NAME, name));
    }
}
