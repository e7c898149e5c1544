/*
 * Carries one variable's id, name, group, status and values. Equality uses only the id, and
 * outside the package instances come from the builder, because the constructor is package-private.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
@EqualsAndHashCode(of = "variableId")
public class VariableData {
    private final long variableId;
    @NonNull
    private final String name;
    @NonNull
    private final String group;
    @NonNull
    private final VariableStatus status;
    @NonNull
    private final List<VariableValue> values;
}
