/*
 * Keeps, for each metadata, the batches that were published but not yet stored. Batches are added
 * as they are published. getPublicationStatus merges the batches ending at or before a stamp into
 * what is to be stored, and removePublishedBatches drops them once they are stored. remove forgets
 * a metadata entirely. A concurrent map and concurrent sets let these calls arrive from different
 * threads.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import lombok.Value;

import org.springframework.stereotype.Component;

@Component
public class PublicationStatusManagerImpl implements PublicationStatusManager {

    private final Map<Metadata, NavigableSet<BatchInfo>> publishedBatches = new ConcurrentHashMap<>();

    @Override
    public void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two first additions for the same
        // metadata end up in one set.
        publishedBatches.computeIfAbsent(metadata, k -> new ConcurrentSkipListSet<>()).add(new BatchInfo(batch));
    }

    /**
     * Merges the batches in the order they end: a variable's last logged value is the latest one, and every
     * variable with a value is checked up to the given stamp.
     */
    @Override
    public PublicationStatus getPublicationStatus(Metadata metadata, Instant until) {
        // Every merged value gets this same checked stamp.
        Timestamp lastChecked = Timestamp.from(until);
        List<BatchInfo> batches = new ArrayList<>();
        Map<Long, LastLoggedValue> lastLoggedValues = new HashMap<>();
        Set<VariableAndStatus> registeredEntities = new HashSet<>();
        for (BatchInfo batch : publishedBatches.getOrDefault(metadata, Collections.emptyNavigableSet())) {
            // The loop stops at the first batch ending after the stamp, so it merges only the
            // batches ahead of that one in the set's order. For example, with windows ending
            // 11:56, 11:57 and 11:58 and a stamp of 11:57, the first two are merged.
            if (batch.getUntil().isAfter(until)) {
                break;
            }
            batches.add(batch);
            // putAll overwrites by variable id, so each variable keeps the value from the last
            // batch merged.
            lastLoggedValues.putAll(batch.getLastLoggedValues());
            registeredEntities.addAll(batch.getRegisteredEntities());
        }
        lastLoggedValues.values().forEach(v -> v.setLastCheckedStamp(lastChecked));
        return new PublicationStatus(lastLoggedValues.values(), registeredEntities, batches, lastChecked);
    }

    @Override
    public void removePublishedBatches(Metadata metadata, Collection<BatchInfo> batches) {
        NavigableSet<BatchInfo> published = publishedBatches.get(metadata);
        if (published != null) {
            // A metadata that has no published batches is ignored.
            published.removeAll(batches);
        }
    }

    @Override
    public void remove(Metadata metadata) {
        publishedBatches.remove(metadata);
    }

    /**
     * What is to be stored once a metadata's batches are published up to the last checked stamp.
     */
    @Value
    public static class PublicationStatus {
        Collection<LastLoggedValue> lastLoggedValues;
        Set<VariableAndStatus> registeredEntities;
        Collection<BatchInfo> publishedBatches;
        Timestamp lastCheckedStamp;

        /**
         * For a status built by getPublicationStatus, this set holds one stamp, or none when no
         * variable had a value.
         */
        public Set<Timestamp> getLastCheckedStamps() {
            return lastLoggedValues.stream().map(LastLoggedValue::getLastCheckedStamp).collect(Collectors.toSet());
        }
    }
}
