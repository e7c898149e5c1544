// Stand-in for the outside library cern.cmw.datax (not served by any registry): the type of an entry's value.
package cern.cmw.datax;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString(of = "name")
@RequiredArgsConstructor
public final class EntryType<T> {
    public static final EntryType<Long> INT64 = new EntryType<>("INT64", Long.class);
    public static final EntryType<Double> DOUBLE = new EntryType<>("DOUBLE", Double.class);
    public static final EntryType<String> STRING = new EntryType<>("STRING", String.class);

    private final String name;
    private final Class<T> javaType;
}
