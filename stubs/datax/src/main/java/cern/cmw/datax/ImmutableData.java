// Stand-in for the outside library cern.cmw.datax (not served by any registry): an immutable record of named entries.
package cern.cmw.datax;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class ImmutableData {
    private final Map<String, ImmutableEntry> entries;

    ImmutableData(Map<String, ImmutableEntry> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public static DataBuilder builder() {
        return new DataBuilder();
    }

    /**
     * @return the entry with this name, or null if the record has none
     */
    public ImmutableEntry getEntry(String name) {
        return entries.get(name);
    }

    public Collection<ImmutableEntry> getEntries() {
        return entries.values();
    }
}
