package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.util.function.Function;

/**
 * Converts a batch of one kind of data into a batch of another, keeping its id.
 */
public interface BatchConverter<T, R> extends Function<BatchData<T>, BatchData<R>> {
}
