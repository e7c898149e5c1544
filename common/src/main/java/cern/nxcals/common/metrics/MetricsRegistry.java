package cern.nxcals.common.metrics;

public interface MetricsRegistry {
    /**
     * Sets the gauge with this name to the value, creating the gauge on first use.
     */
    void updateGaugeTo(String metricName, long value);

    /**
     * Increments an existing counter by argument value or (if a counter with the metric name doesn't exists) creates a
     * new one (will have value = {@code amountToIncrement}).
     *
     * @param metricName        name of the counter
     * @param amountToIncrement a value to increment by
     */
    void incrementCounterBy(String metricName, double amountToIncrement);
}
