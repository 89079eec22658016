/*
 * Checks that the cron on checkAndSync fires at 4:30, and that the scheduler runs one sync when
 * its overridden clock reaches the drawn time of 4:30. The test first checks the cron expression
 * alone, then calls checkAndSync once before that time and twice at it.
 */
package br.com.quabelix.hcm.clocking.collector.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import br.com.quabelix.hcm.clocking.collector.service.CollectorSyncService;

import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.test.util.ReflectionTestUtils;

class CollectorSyncSchedulerTest {

  @Test
  void syncDrawnAt0430RunsWhenTheClockReaches0430() throws Exception {
    // The cron attribute is read by reflection and its placeholders are resolved against system
    // properties and environment variables, so the test checks the expression the running
    // application would get, default values included.
    String cron = new StandardEnvironment().resolvePlaceholders(
        CollectorSyncScheduler.class.getMethod("checkAndSync").getAnnotation(Scheduled.class).cron());
    LocalDateTime justBefore = LocalDateTime.of(2026, 1, 5, 4, 29, 1);
    // From 4:29:01 the next match must be exactly 4:30:00, which proves the expression fires at
    // that minute of the day.
    assertThat(CronExpression.parse(cron).next(justBefore)).isEqualTo(LocalDateTime.of(2026, 1, 5, 4, 30));

    CollectorSyncService syncService = mock(CollectorSyncService.class);
    when(syncService.syncCollectors()).thenReturn(new CollectorSyncService.SyncResult());
    // A one-element array lets the anonymous subclass read a time that the test changes between
    // calls, since a captured local must be effectively final.
    LocalTime[] clock = { LocalTime.of(4, 29) };
    CollectorSyncScheduler scheduler = new CollectorSyncScheduler(syncService) {
      @Override
      protected LocalTime getCurrentTime() {
        return clock[0];
      }
    };
    // The private field is set directly so the execution time is fixed at 4:30 and does not depend
    // on how the scheduler draws it.
    ReflectionTestUtils.setField(scheduler, "nextExecutionTime", LocalTime.of(4, 30));

    scheduler.checkAndSync();
    clock[0] = LocalTime.of(4, 30);
    scheduler.checkAndSync();
    scheduler.checkAndSync();

    // The call at 4:29 comes too early and the second call at 4:30 must not repeat the sync, so
    // exactly one sync is expected.
    verify(syncService, times(1)).syncCollectors();
  }
}
