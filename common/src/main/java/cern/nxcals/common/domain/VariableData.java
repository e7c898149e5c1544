/*
 * Holds a variable's definition with its configuration history, built only through a Lombok
 * builder that Jackson also uses for deserialization. The build step rejects an empty
 * configuration set and checks that the configurations form one gapless timeline. When they are
 * not given, it fills in the current time as creation time and an empty hierarchy name set.
 * Equality and hash code depend only on the variable name and system.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.MoreObjects.firstNonNull;

@Data
@Builder(toBuilder = true)
@JsonDeserialize(builder = VariableData.VariableDataBuilder.class)
public class VariableData {
    /**
     * The only non-final field, so the generated setter can assign it after construction.
     */
    @EqualsAndHashCode.Exclude
    private Long id;
    @NonNull
    private final String variableName;
    @NonNull
    private final SystemData systemData;
    @EqualsAndHashCode.Exclude
    private final String description;
    @EqualsAndHashCode.Exclude
    @NonNull
    private final Instant creationTime;
    @EqualsAndHashCode.Exclude
    private final String unit;
    @EqualsAndHashCode.Exclude
    @NonNull
    private final SortedSet<VariableConfigData>  configData;
    @EqualsAndHashCode.Exclude
    private final Set<String> hierarchyNames;

    @JsonPOJOBuilder(withPrefix = StringUtils.EMPTY)
    public static class VariableDataBuilder {

        private Long id;

        /**
         * Declared by hand, so Lombok keeps this private version instead of generating a public
         * one.
         */
        private VariableDataBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public VariableData build() {
            if (CollectionUtils.isEmpty(configData)) {
                throw new IllegalStateException("Config data must not be null/empty");
            }
            if (!validateConfigData(configData)) {
                throw new IllegalStateException(String.format("Variable configuration data is not valid! There are " +
                        "uncovered time windows : %s", configData));
            }
            // When unset, the creation time becomes the moment of building. The generated
            // constructor throws NullPointerException for a null name or system.
            return new VariableData(this.id, this.variableName, this.systemData, this.description,
                    firstNonNull(this.creationTime, Instant.now()), this.unit, this.configData,
                    firstNonNull(this.hierarchyNames, new HashSet<>()));
        }

        // Configs are expected newest first: the open ends are null and adjacent configs must touch.
        private boolean validateConfigData(SortedSet<VariableConfigData> configs) {
            // Flattens each config into its to-stamp followed by its from-stamp, in the sorted
            // set's iteration order; two configs meeting at t give [null, t, t, null].
            LinkedList<Instant> sortedTimeStamps = new LinkedList<>();
            configs.forEach(config -> {
                sortedTimeStamps.add(config.getValidToStamp());
                sortedTimeStamps.add(config.getValidFromStamp());
            });
            return (firstAndLastTimeStampsAreBothNull(sortedTimeStamps)
                    && allTimeStampsAreInPairs(sortedTimeStamps)
                    && timeStampsIncrease(sortedTimeStamps));
        }

        private boolean firstAndLastTimeStampsAreBothNull(Deque<Instant> sortedTimeStamps) {
            return sortedTimeStamps.getFirst() == null && sortedTimeStamps.getLast() == null;
        }

        private boolean timeStampsIncrease(List<Instant> sortedTimeStamps) {
            // Skips the null ends and fails when a stamp is earlier than the next one, so the list
            // must not increase: for [null, b, b, a, a, null], b must not precede a.
            for (int i = 1; i < sortedTimeStamps.size() - 2; i += 1) {
                if (sortedTimeStamps.get(i).isBefore(sortedTimeStamps.get(i + 1))) {
                    return false;
                }
            }
            return true;
        }

        private boolean allTimeStampsAreInPairs(List<Instant> sortedTimeStamps) {
            // Compares each config's from-stamp at odd index i with the next config's to-stamp at
            // i + 1, so neighbours share a boundary. A single config gives [null, null] and
            // nothing to compare.
            for (int i = 1; i < sortedTimeStamps.size() - 1; i += 2) {
                if (!sortedTimeStamps.get(i).equals(sortedTimeStamps.get(i + 1))) {
                    return false;
                }
            }
            return true;
        }
    }
}
