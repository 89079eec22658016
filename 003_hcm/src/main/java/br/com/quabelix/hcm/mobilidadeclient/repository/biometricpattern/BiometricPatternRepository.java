/*
 * Spring Data JPA repository for biometric pattern rows keyed by UUID, kept out of the REST
 * export. Most methods are derived finders filtering on enabled, syncronized, temporary, platform
 * id, pattern number or the pattern string; three JPQL statements bulk-disable or delete rows.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern;

import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface BiometricPatternRepository extends JpaRepository<BiometricPatternEntity, UUID> {

    Optional<BiometricPatternEntity> findByIdAndEnabled(UUID id, boolean enabled);
    
    List<BiometricPatternEntity> findBySyncronized(Boolean syncronized);

    List<BiometricPatternEntity> findByEnabledAndPlatformIdIn(Boolean enabled, List<String> platformId);

    /**
     * For one employee, disables every synchronized pattern whose platformId is missing from the
     * given list: with the list [A, B] and synchronized patterns A and C, only C is disabled.
     * Unsynchronized patterns are left untouched.
     */
    @Modifying
    @Query(
        "update br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity e" +
        " set e.enabled = false" +
        " where e.syncronized = true" +
        " and e.platformId not in (:id)" +
        " and e.employeeId.id = (:employeeId)")
    void updateEnabledWherePlatformIdNotInAndEmployeeIdIs(@Param("id") List<String> platformIds, @Param("employeeId") UUID employeeId);

    /**
     * employeeId is an EmployeeEntity association, as the e.employeeId.id path in the update above
     * shows, so these finders take the employee entity rather than its UUID.
     */
    List<BiometricPatternEntity> findByEmployeeIdAndTemporary(EmployeeEntity employee, Boolean temporary);

    List<BiometricPatternEntity> findByEmployeeIdAndTemporaryAndEnabled(EmployeeEntity employee, Boolean temporary, Boolean enabled);

    Optional<BiometricPatternEntity> findByEmployeeIdAndPatternNumberAndEnabled(EmployeeEntity employee, Integer patternNumber, Boolean enabled);

    List<BiometricPatternEntity> findByEnabled(Boolean enabled);

    @Modifying
    @Query("delete from br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity e where e.temporary = true")
    void deleteTemporaryBiometricPattern();

    /**
     * Deletes patterns belonging to disabled employees and, independently, every disabled pattern
     * whatever its employee's state.
     */
    @Modifying
    @Query(
        "delete from br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity b" +
        " where b.employeeId in (select e from br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity e where e.enabled = false)" +
        " or b.enabled = false"
    )
    void deleteBiometricPatternFromDisabledEmployees();

    Optional<BiometricPatternEntity> findByEmployeeIdAndPatternNumber(EmployeeEntity employee, Integer patternNo);

    List<BiometricPatternEntity> findByEmployeeIdAndEnabled(EmployeeEntity employee, Boolean enabled);

    Optional<BiometricPatternEntity> findByPatternAndEnabled(String pattern, boolean enabled);
}
