// Stand-in for the outside library cern.cmw.datax (not served by any registry): collects entries for one record.
package cern.cmw.datax;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataBuilder {
    private final Map<String, ImmutableEntry> entries = new LinkedHashMap<>();

    DataBuilder() {
    }

    public DataBuilder add(String name, String value) {
        return put(name, EntryType.STRING, value);
    }

    public DataBuilder add(String name, long value) {
        return put(name, EntryType.INT64, value);
    }

    public DataBuilder add(String name, Double value) {
        return put(name, EntryType.DOUBLE, value);
    }

    public ImmutableData build() {
        return new ImmutableData(entries);
    }

    private DataBuilder put(String name, EntryType<?> type, Object value) {
        entries.put(name, new ImmutableEntry(name, type, value));
        return this;
    }
}
