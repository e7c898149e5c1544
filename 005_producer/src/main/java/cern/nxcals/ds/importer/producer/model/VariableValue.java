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
     * Equality covers both value and stamp; the class is left non-final so it can be subclassed.
     */
    private final double value;
    private final Instant stamp;
}
