/*
 * Reads employee rows by enabled flag and by platform id. During a pull it disables every employee
 * whose external id is absent from a given list, then deletes disabled employees that no clocking
 * event references. The delete's subquery drops null employees because one null in a NOT IN list
 * makes the test unknown for every row, and nothing would be deleted.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.employee;

import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.transaction.annotation.Transactional;

/**
 * exported = false keeps the bulk update and delete out of the Spring Data REST search endpoints.
 */
@RepositoryRestResource(exported = false)
public interface EmployeeRepository extends JpaRepository<EmployeeEntity, UUID> {

    List<EmployeeEntity> findByEnabled(Boolean enabled);

    /**
     * The result is a single Optional, so Spring Data throws if two enabled rows share the
     * external id.
     */
    Optional<EmployeeEntity> findByExternalIdAndEnabled(String externalId, Boolean enabled);

    /** Desabilita os colaboradores cujo id na plataforma (externalId) não está na lista. */
    @Transactional
    @Modifying
    @Query("update EmployeeEntity e set e.enabled = false where e.externalId not in (:externalIds)")
    void updateEnabledWhereIdNotIn(@Param("externalIds") List<String> externalIds);

    /** Remove os colaboradores desabilitados que não têm marcações. */
    @Transactional
    @Modifying
    @Query("delete from EmployeeEntity e where e.enabled = false"
            + " and e not in (select c.employee from ClockingEventEntity c where c.employee is not null)")
    void deleteDisabledEmployees();
}
