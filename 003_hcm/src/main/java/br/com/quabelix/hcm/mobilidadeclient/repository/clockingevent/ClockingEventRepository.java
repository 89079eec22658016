/*
 * Spring Data repository for clocking events keyed by UUID and kept out of the REST export.
 * Besides derived finders for the latest event and by sync state, it marks a batch of ids as
 * synced. It also deletes synced events older than a fixed retention window, and each bulk
 * statement is transactional.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent;

import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.transaction.annotation.Transactional;

@RepositoryRestResource(exported = false)
public interface ClockingEventRepository extends JpaRepository<ClockingEventEntity, UUID> {

    /** Dias que uma marcação já sincronizada fica no client. */
    int RETENTION_DAYS = 30;

    /**
     * Orders by date and then by time to find the latest event; the Optional is empty when there
     * are no events.
     */
    Optional<ClockingEventEntity> findFirstByOrderByDateEventDescTimeEventDesc();

    List<ClockingEventEntity> findBySyncronized(Boolean syncronized);

    /**
     * A bulk JPQL update bypasses the persistence context, so entities already loaded keep their
     * old syncronized value until reloaded.
     */
    @Transactional
    @Modifying
    @Query("update ClockingEventEntity c set c.syncronized = true where c.id in (:ids)")
    void updateSyncronizedWhereIdIn(@Param("ids") List<UUID> ids);

    @Transactional
    @Modifying
    @Query("delete from ClockingEventEntity c where c.syncronized = true and c.dateEvent < (:date)")
    void deleteSyncronizedBefore(@Param("date") LocalDate date);

    /** Remove as marcações antigas já sincronizadas; as não sincronizadas ficam todas. */
    default void deleteOldClockingEvent() {
        // The cutoff is exclusive and based on the server's current date. For example, run on day
        // 40 of the year, the cutoff is day 10: events of day 10 stay, and synced events of day 9
        // and earlier are deleted.
        deleteSyncronizedBefore(LocalDate.now().minusDays(RETENTION_DAYS));
    }
}
