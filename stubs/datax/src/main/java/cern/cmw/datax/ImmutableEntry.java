// Stand-in for the outside library cern.cmw.datax (not served by any registry): one named, typed value of a record.
package cern.cmw.datax;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public final class ImmutableEntry {
    private final String name;
    private final EntryType<?> type;
    private final Object value;

    public Object get() {
        return value;
    }

    public <T> T getAs(EntryType<T> asType) {
        if (!type.equals(asType)) {
            throw new IllegalArgumentException("Entry " + name + " is of type " + type + ", not " + asType);
        }
        return asType.getJavaType().cast(value);
    }
}
