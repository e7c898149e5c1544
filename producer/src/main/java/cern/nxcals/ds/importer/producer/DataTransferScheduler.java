/*
 * At startup, schedules one fixed-rate task per configured group on a single-thread executor,
 * after telling the producer when its first run will be. At shutdown, the executor is shut down
 * first, then the producer is shut down for each group. Because there is only one thread, the runs
 * of all groups take turns, and a slow run delays the others.
 */
package cern.nxcals.ds.importer.producer;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import cern.nxcals.ds.importer.common.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the data transfer of every configured group periodically.
 */
@Component
public class DataTransferScheduler {
    private static final Logger log = LoggerFactory.getLogger(DataTransferScheduler.class);

    /**
     * One thread for every group: runs never overlap, but a long run pushes back the next runs of
     * all groups.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            Utils.createThreadFactory("transfer-scheduler-%d"));
    private final DataProducer dataProducer;
    private final Set<Integer> groupIds;

    /**
     * The first run starts 10 seconds after startup unless configured otherwise.
     */
    @Value("${winccoa.producer.initial.delay.seconds:10}")
    private int initialDelaySeconds;

    /**
     * Runs are then 60 seconds apart unless configured otherwise.
     */
    @Value("${winccoa.producer.period.seconds:60}")
    private int periodSeconds;

    public DataTransferScheduler(DataProducer dataProducer, Set<Integer> groupIds) {
        this.dataProducer = dataProducer;
        this.groupIds = groupIds;
    }

    @PostConstruct
    public void start() {
        // Computed once before the loop, so every group is told the same first-run instant,
        // matching the initialDelaySeconds given to each schedule.
        Instant firstRun = Instant.now().plusSeconds(initialDelaySeconds);
        for (int groupId : groupIds) {
            // The producer is told before the task is scheduled, so it learns of the first run
            // before that run can start.
            dataProducer.initialDataProcessingScheduled(groupId, firstRun);
            // an exception would cancel the later runs, so it is only logged
            executor.scheduleAtFixedRate(() -> {
                try {
                    dataProducer.collectAndProcess(groupId);
                } catch (Exception e) {
                    log.error("Error while transferring data of group {}", groupId, e);
                }
            }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
        }
    }

    @PreDestroy
    public void shutdown() {
        // shutdown() stops later runs but neither waits for nor interrupts a run in progress.
        executor.shutdown();
        groupIds.forEach(dataProducer::shutdown);
    }
}
