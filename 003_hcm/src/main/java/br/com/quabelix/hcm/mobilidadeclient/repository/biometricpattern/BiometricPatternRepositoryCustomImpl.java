/*
 * Runs the custom pattern updates as JPQL through the injected EntityManager. The sync update
 * walks the returned DTOs one at a time, so each pattern gets its own update statement and a
 * failing one is logged without stopping the rest; the list it returns holds the client ids whose
 * statement ran.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern;

import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncReturnDTO;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BiometricPatternRepositoryCustomImpl implements BiometricPatternRepositoryCustom {

    private static final Logger LOGGER = LoggerFactory.getLogger(Synchronization.class);
    
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional
    public List<String> updatePlatformIdAndSyncronizedWhereIdIn(List<BiometricPatternSyncReturnDTO> biometricIdsSyncList) {
        List<String> updatedPatternIds = new ArrayList<>();

        // An empty input returns an empty list without issuing any statement.
        if (biometricIdsSyncList.isEmpty())
            return updatedPatternIds;

        for (BiometricPatternSyncReturnDTO dto : biometricIdsSyncList) {
            addUpdatedPattern(updatedPatternIds, dto);
        }
        
        return updatedPatternIds;
    }

    /**
     * Adds the client id only after the update returns; an update that matches no row still
     * counts, since the affected-row count is ignored.
     */
    public void addUpdatedPattern(List<String> updatedPatternIds, BiometricPatternSyncReturnDTO dto) {
        try {
            biometricPatternUpdate(dto);
            updatedPatternIds.add(dto.getClientId());
        } catch (Exception e) {
            LOGGER.error("Atualização da Marcação {}",e.getMessage());
        }
    }

    @Modifying(clearAutomatically = true)
    public void biometricPatternUpdate(BiometricPatternSyncReturnDTO dto) {
        Query query = entityManager
        .createQuery("update br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity e set e.syncronized = true, e.platformId = (:platformId), temporary = false where e.id = (:id)");
        query.setParameter("platformId", dto.getPlatformId());
        // clientId must be a UUID string; otherwise UUID.fromString throws
        // IllegalArgumentException, which addUpdatedPattern logs before skipping that DTO.
        query.setParameter("id", UUID.fromString(dto.getClientId()));
        query.executeUpdate();
    }

    @Override
    public void updateTemporaryByEmployeeId(UUID employeeId) {
        Query query = entityManager
                .createQuery("update br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity bp set bp.temporary = false where bp.employeeId = (:id)");
       // bp.employeeId is an entity association, so the parameter is an EmployeeEntity carrying
       // only the id, and the comparison is made on that id.
       EmployeeEntity employeeEntity = new EmployeeEntity();
       employeeEntity.setId(employeeId);

        query.setParameter("id", employeeEntity);
        query.executeUpdate();
    }
}
