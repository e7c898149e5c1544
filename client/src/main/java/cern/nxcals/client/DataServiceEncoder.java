/*
 * Turns one immutable record into four separately typed encodings: entity keys, partition keys,
 * field definitions and time keys.
 */
package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;

public interface DataServiceEncoder<K, P, S, T> {

    K encodeEntityKeyValues(ImmutableData data);

    P encodePartitionKeyValues(ImmutableData data);

    S encodeRecordFieldDefinitions(ImmutableData data);

    T encodeTimeKeyValues(ImmutableData data);
}
