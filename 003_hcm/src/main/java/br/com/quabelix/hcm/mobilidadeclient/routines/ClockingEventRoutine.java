/*
 * Loads every enabled biometric pattern from the database into the biometric reader in one batch,
 * each converted to a TemplateDTO carrying the raw pattern and the entity id. RoutineStarter runs
 * it last at startup, so the reader gets the patterns left after syncing and cleaning.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.BiometricReader;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClockingEventRoutine {
    @Autowired
    BiometricPatternRepository biometricPatternRepository;
    @Autowired
    BiometricReader biometricReader;
    public void start()
    {
//      Carrega no leitor os padrões biométricos habilitados, numerados a partir de 1
        List<BiometricPatternEntity> allBiometricPatterns = biometricPatternRepository.findByEnabled(true);
        List<TemplateDTO> templateDTOS = new ArrayList<>();
        // Reader ids are sequential in query order starting at 1: three enabled patterns get ids
        // 1, 2 and 3, and an empty result sends an empty list.
        int templateId = 1;
        for (BiometricPatternEntity pattern : allBiometricPatterns) {
            TemplateDTO templateDTO = convertToTemplate(pattern);
            templateDTO.setId(templateId);
            templateId++;
            templateDTOS.add(templateDTO);
        }
        biometricReader.loadTemplates(templateDTOS);
    }


    private TemplateDTO convertToTemplate(BiometricPatternEntity entity) {
        TemplateDTO templateDTO = new TemplateDTO();
        templateDTO.setFir(entity.getPattern());
        // The reader id is positional, while info holds the entity's own database id.
        templateDTO.setInfo(entity.getId());
        return templateDTO;
    }
}
