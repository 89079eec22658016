/*
 * Declares two hand-built bulk updates: marking patterns synchronized with platform ids, and
 * clearing one employee's temporary flags.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern;

import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncReturnDTO;

import java.util.List;
import java.util.UUID;

public interface BiometricPatternRepositoryCustom {

    List<String> updatePlatformIdAndSyncronizedWhereIdIn(List<BiometricPatternSyncReturnDTO> biometricIdsSyncList);

    void updateTemporaryByEmployeeId(UUID id);
}
