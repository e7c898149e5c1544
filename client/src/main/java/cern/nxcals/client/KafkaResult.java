package cern.nxcals.client;

import lombok.Value;

/**
 * Where Kafka stored a sent record.
 */
@Value
class KafkaResult implements Result {
    /**
     * The Kafka partition and offset of the acknowledged record.
     */
    int partition;
    long offset;
}
