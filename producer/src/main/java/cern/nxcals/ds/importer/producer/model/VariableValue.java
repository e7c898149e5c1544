package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A POJO class for representing a numeric value of a variable
 *
 */
@Value
@NonFinal
public class VariableValue {
    /**
     * Equality covers both value and stamp; the class is left non-final so it can be subclassed. The
     * value is null where the archive holds none, or NaN or an infinite number.
     */
    private final Double value;
    private final Instant stamp;
}
