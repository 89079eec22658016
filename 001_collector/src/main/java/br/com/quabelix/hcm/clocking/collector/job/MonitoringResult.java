package br.com.quabelix.hcm.clocking.collector.job;

/**
 * Result of the file monitoring execution.
 *
 * @param filesFound Total number of matching files found
 * @param filesProcessed Total number of files successfully processed
 */
public record MonitoringResult(int filesFound, int filesProcessed) {

    /**
     * Used for skipped, unconfigured, or empty runs, which cannot be told apart from a real run
     * that found nothing.
     */
    public static MonitoringResult empty() {
        return new MonitoringResult(0, 0);
    }
}
