// Stand-in for the remote NXCALS service: the in-memory systems, entities, variables and hierarchies.
package stubs.service;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.EntityHistoryData;
import cern.nxcals.common.domain.HierarchyData;
import cern.nxcals.common.domain.PartitionData;
import cern.nxcals.common.domain.SchemaData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.VariableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Not thread safe: the server calls it under one lock. Bad input throws IllegalArgumentException, a clash with
 * stored data IllegalStateException; a find that matches nothing returns null.
 */
class Store {
    private final Map<Long, SystemData> systems = new LinkedHashMap<>();
    private final Map<Long, EntityData> entities = new LinkedHashMap<>();
    private final Map<List<Object>, PartitionData> partitions = new HashMap<>();
    private final Map<String, SchemaData> schemas = new HashMap<>();
    private final Map<Long, VariableData> variables = new LinkedHashMap<>();
    /** By node path; the variables of the stored nodes are ignored, those in hierarchyVariables count. */
    private final Map<String, HierarchyData> hierarchies = new LinkedHashMap<>();
    private final Map<String, Set<Long>> hierarchyVariables = new HashMap<>();
    private long lastId = 1000;

    Store(Collection<SystemData> seed) {
        seed.forEach(system -> systems.put(system.getId(), system));
    }

    SystemData findSystem(long id) {
        return systems.get(id);
    }

    SystemData findSystem(String name) {
        return systems.values().stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    EntityData findEntity(long systemId, Map<String, Object> keyValues) {
        return entities.values().stream()
                .filter(e -> e.getSystemData().getId() == systemId && e.getEntityKeyValues().equals(keyValues))
                .findFirst().orElse(null);
    }

    EntityData findOrCreateEntity(long systemId, Map<String, Object> keyValues, Map<String, Object> partitionKeyValues,
            String recordSchema) {
        SystemData system = systems.get(systemId);
        if (system == null) {
            return null;
        }
        requireKeys(keyValues, system.getEntityKeyNames(), "entity");
        requireKeys(partitionKeyValues, system.getPartitionKeyNames(), "partition");
        require(recordSchema != null, "recordSchema is missing");
        PartitionData partition = partitions.computeIfAbsent(List.of(systemId, partitionKeyValues),
                k -> PartitionData.builder().id(++lastId).build());
        SchemaData schema = schemas.computeIfAbsent(recordSchema,
                s -> SchemaData.builder().id(++lastId).schemaJson(s).build());
        EntityHistoryData history = EntityHistoryData.builder().partitionData(partition).schemaData(schema).build();
        EntityData entity = findEntity(systemId, keyValues);
        if (entity == null) {
            entity = EntityData.builder().id(++lastId).systemData(system).entityKeyValues(keyValues)
                    .entityHistoryData(List.of(history)).build();
        } else if (!entity.getFirstEntityHistoryData().equals(history)) {
            List<EntityHistoryData> histories = new ArrayList<>(List.of(history));
            histories.addAll(entity.getEntityHistoryData());
            entity = entity.toBuilder().entityHistoryData(histories).build();
        }
        entities.put(entity.getId(), entity);
        return entity;
    }

    List<EntityData> updateEntities(List<EntityData> updates) {
        List<EntityData> updated = new ArrayList<>();
        for (EntityData update : updates) {
            EntityData stored = entities.get(update.getId());
            require(stored != null, "No entity with id " + update.getId());
            requireKeys(update.getEntityKeyValues(), stored.getSystemData().getEntityKeyNames(), "entity");
            EntityData other = findEntity(stored.getSystemData().getId(), update.getEntityKeyValues());
            if (other != null && other.getId() != stored.getId()) {
                throw new IllegalStateException("Key values " + update.getEntityKeyValues() + " belong to entity "
                        + other.getId());
            }
            EntityData entity = stored.toBuilder().entityKeyValues(update.getEntityKeyValues()).build();
            entities.put(entity.getId(), entity);
            updated.add(entity);
        }
        return updated;
    }

    VariableData findVariable(String systemName, String variableName) {
        VariableData variable = storedVariable(systemName, variableName);
        return variable == null ? null : withHierarchyNames(variable);
    }

    /** A new variable (null id) whose name is already stored updates that one; a known id keeps its variable. */
    VariableData registerOrUpdateVariable(VariableData variable) {
        VariableData byName = storedVariable(variable.getSystemData().getName(), variable.getVariableName());
        Long id = variable.getId() != null ? variable.getId() : byName != null ? byName.getId() : ++lastId;
        require(variable.getId() == null || variables.containsKey(id), "No variable with id " + id);
        if (byName != null && !byName.getId().equals(id)) {
            throw new IllegalStateException("Variable " + variable.getVariableName() + " has id " + byName.getId());
        }
        VariableData stored = variable.toBuilder().build();
        stored.setId(id);
        variables.put(id, stored);
        return withHierarchyNames(stored);
    }

    Map<String, Object> findHierarchy(String nodePath) {
        HierarchyData hierarchy = hierarchies.get(nodePath);
        if (hierarchy == null) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("hierarchyName", hierarchy.getHierarchyName());
        json.put("description", hierarchy.getDescription());
        json.put("nodePath", nodePath);
        json.put("variables", hierarchyVariables.get(nodePath).stream().map(variables::get)
                .map(this::withHierarchyNames).collect(Collectors.toList()));
        return json;
    }

    /** Each variable of the node must be registered: it is found by id, or else by system and name. */
    Map<String, Object> registerOrUpdateHierarchy(HierarchyData hierarchy) {
        require(hierarchy.getNodePath() != null, "nodePath is missing");
        Set<Long> ids = new LinkedHashSet<>();
        for (VariableData variable : hierarchy.getVariables()) {
            VariableData stored = variable.getId() != null ? variables.get(variable.getId())
                    : storedVariable(variable.getSystemData().getName(), variable.getVariableName());
            require(stored != null, "Variable " + variable.getVariableName() + " is not registered");
            ids.add(stored.getId());
        }
        hierarchies.put(hierarchy.getNodePath(), hierarchy);
        hierarchyVariables.put(hierarchy.getNodePath(), ids);
        return findHierarchy(hierarchy.getNodePath());
    }

    private VariableData storedVariable(String systemName, String variableName) {
        return variables.values().stream().filter(v -> v.getSystemData().getName().equals(systemName)
                && v.getVariableName().equals(variableName)).findFirst().orElse(null);
    }

    /** A copy whose hierarchyNames are the node paths of the hierarchies the variable is hung in. */
    private VariableData withHierarchyNames(VariableData variable) {
        Set<String> paths = hierarchyVariables.entrySet().stream()
                .filter(e -> e.getValue().contains(variable.getId())).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
        VariableData copy = variable.toBuilder().hierarchyNames(paths).build();
        copy.setId(variable.getId());
        return copy;
    }

    private static void requireKeys(Map<String, Object> values, List<String> names, String kind) {
        require(values != null && values.keySet().equals(new HashSet<>(names)) && !values.containsValue(null),
                "The " + kind + " key values " + values + " must give non-null values for exactly " + names);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
