package cern.nxcals.common.utils;

import lombok.Value;

/**
 * An immutable pair of values.
 */
@Value
public class Tuple2<L, R> {
    /**
     * Lombok makes both fields final, with getters, equals and hashCode.
     */
    L left;
    R right;
}
