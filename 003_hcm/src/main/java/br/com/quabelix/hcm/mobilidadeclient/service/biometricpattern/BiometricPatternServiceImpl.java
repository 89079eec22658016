/*
 * Captures fingerprints from the biometric reader and keeps the local pattern repository, the
 * reader's in-memory templates and the cloud platform in step. A capture is checked against the
 * reader's templates and rejected if it resolves to an enabled stored pattern. A save updates or
 * creates one entity per pattern number, sends them to the platform through Synchronization, and
 * only then stores each with its platform id and loads it into the reader. Discarding deletes an
 * employee's temporary patterns from both the repository and the reader, and listing returns only
 * permanent enabled ones.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.biometricpattern;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncReturnDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.DoBiometricCaptureDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetBiometricPatternsDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternReturnDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.BiometricReader;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;
import br.com.quabelix.hcm.mobilidadeclient.updater.ApplicationEnvironmentType;
import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class BiometricPatternServiceImpl implements BiometricPatternService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BiometricPatternServiceImpl.class);
    /**
     * Log header used with the message of any exception raised while syncing a save with the
     * platform.
     */
    private static final String CABECALHO_SYNCRONIZATION_BIOMETRICS = "Sincronização das Biometrias : {} ";

    @Autowired
    BiometricReader biometricReader;

    @Autowired
    EmployeeRepository employeeRepository;

    @Autowired
    BiometricPatternRepository biometricPatternRepository;

    @Autowired
    Synchronization synchronization;

    /***
     * Will ask biometric reader for a biometric digital Template
     *
     * @return String with the captured biometric info.
     * @throws TemplateInfoNotFound              if biometricReader.doBiometricCapture() returns null
     * @throws BiometricInterfaceNotFoundException if the biometric reader interface is not found
     * @throws DeviceNotFoundException             if the reader device is not found
     */
    public String doCapture() throws TemplateInfoNotFound, BiometricInterfaceNotFoundException, DeviceNotFoundException {
        final String pattern = biometricReader.doBiometricCapture();
        if (Objects.isNull(pattern)) {
            throw new TemplateInfoNotFound();
        }
        return pattern;
    }

    /***
     * Will ask biometric reader for a biometric digital Template
     * and reject it if it is already registered.
     */
    @Override
    public ResponseEntity<Response> doBiometricCapture(String employeeId, int patternNumber, String pattern) {
        try {
            Optional<BiometricPatternEntity> optionalBiometricPatternEntity = Optional.empty();

            // Under the DEV profile a non-blank supplied pattern skips the reader and is looked up
            // by exact string equality among enabled patterns. With any other profile, or a blank
            // pattern, a fresh capture is taken instead.
            if (Objects.nonNull(pattern) && !pattern.isBlank() && ApplicationEnvironmentType.DEV.toString()
                    .equalsIgnoreCase(ReadersConfig.getProfile())) {
                optionalBiometricPatternEntity = biometricPatternRepository.findByPatternAndEnabled(pattern, true);
            } else {
                // The supplied pattern is overwritten here, so outside DEV the caller's value
                // never reaches the response.
                pattern = doCapture();
                // identify returns an index only when the capture matches a loaded template; that
                // index is resolved to the UUID kept as the template's info, which addToTemplates
                // sets to the pattern's id.
                Optional<Integer> identify = this.biometricReader.identify(pattern);

                if (identify.isPresent()) {
                    UUID uuid = this.biometricReader.identifyBiometricTemplate(identify.get());
                    // A match that points to a disabled pattern is not treated as a duplicate.
                    optionalBiometricPatternEntity = biometricPatternRepository.findByIdAndEnabled(uuid, true);
                }
            }

            if (optionalBiometricPatternEntity.isPresent()) {
                return internalServerError("Esta biometria já foi cadastrada para um colaborador.");
            }
            // The payload is whichever pattern was checked: the supplied one in DEV, otherwise the
            // fresh capture.
            return new ResponseEntity<>(Response.ok().setPayload(pattern), HttpStatus.OK);

        } catch (TemplateInfoNotFound e) {
            return internalServerError("Não foi identificado contato com a leitora.");
        } catch (BiometricInterfaceNotFoundException | DeviceNotFoundException e) {
            return internalServerError("Ocorreu um erro ao capturar a digital: Leitora biométrica não encontrada ou em uso.");
        }

    }

    /**
     * Every failure message produced by the capture path goes out with status 500.
     */
    public ResponseEntity<Response> internalServerError(String msg) {
        return new ResponseEntity<>(Response.internalServerError().setError(msg), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Delegates the comparison to the reader; true means the reader considers the two patterns the
     * same finger.
     */
    public boolean verifyBiometric(String pattern1, String pattern2) {
        return this.biometricReader.verifyMatch(pattern1, pattern2);
    }

    @Override
    public ResponseEntity<Response> saveBiometricPattern(SaveBiometricPatternDto saveBiometricPatternDto) {
        // A malformed employee id makes UUID.fromString throw IllegalArgumentException here,
        // before the NOT_FOUND check can answer.
        Optional<EmployeeEntity> optionalEmployeeEntity = employeeRepository.findById(
                UUID.fromString(saveBiometricPatternDto.getEmployeeId()));
        if (optionalEmployeeEntity.isEmpty()) {
            return new ResponseEntity<>(
                    Response.notFound().setError("Não foi encontrado colaborador para registrar a digital"),
                    HttpStatus.NOT_FOUND);
        } else if (checkSamePattern(saveBiometricPatternDto.getBiometrics())) {
            return internalServerError("Digital 1 e 2 são iguais, cadastre digitais diferentes.");
        }

        List<BiometricPatternEntity> biometricByEmployeeId = biometricPatternRepository.findByEmployeeIdAndEnabled(
                optionalEmployeeEntity.get(), true);

        // Keyed by pattern number; two enabled patterns with the same number make toMap throw
        // IllegalStateException.
        Map<Integer, BiometricPatternEntity> biometricByEmployeeIdMap = biometricByEmployeeId.stream()
                .collect(Collectors.toMap(BiometricPatternEntity::getPatternNumber, biometric -> biometric));

        List<BiometricPatternEntity> biometricToSave = new ArrayList<>();

        for (DoBiometricCaptureDto biometricInfo : saveBiometricPatternDto.getBiometrics()) {
            if (Objects.nonNull(biometricInfo)) {
                BiometricPatternEntity biometricPatternEntity;
                // A request pattern whose number is already stored updates that entity in place,
                // keeping its id, vendor and createdAt. Example: stored number 1, request numbers
                // 1 and 2, so number 1 is updated and number 2 is created.
                if (biometricByEmployeeIdMap.size() > 0 && Objects.nonNull(biometricByEmployeeIdMap.get(
                        biometricInfo.getPatternNumber()))) {
                    biometricPatternEntity = biometricByEmployeeIdMap.get(biometricInfo.getPatternNumber());
                    biometricPatternEntity.setPattern(biometricInfo.getPattern());
                    biometricPatternEntity.setUpdateAt(Instant.now());
                } else {
                    biometricPatternEntity = new BiometricPatternEntity();
                    // The id is generated locally and later sent as the client id, which is how
                    // the platform's reply is matched back to each entity.
                    biometricPatternEntity.setId(UUID.randomUUID());
                    biometricPatternEntity.setPattern(biometricInfo.getPattern());
                    biometricPatternEntity.setPatternNumber(biometricInfo.getPatternNumber());
                    biometricPatternEntity.setEmployeeId(optionalEmployeeEntity.get());
                    biometricPatternEntity.setVendor(biometricReader.getVendor());
                    // New entities are flagged synchronized and permanent before the platform has
                    // answered.
                    biometricPatternEntity.setSyncronized(true);
                    biometricPatternEntity.setTemporary(false);
                    biometricPatternEntity.setCreatedAt(Instant.now());
                    biometricPatternEntity.setUpdateAt(Instant.now());
                }
                biometricToSave.add(biometricPatternEntity);
            }

        }

        // The platform call happens before any local save, so a failure reported by the platform
        // leaves the repository and the reader's templates as they were.
        try {
            SaveBiometricPatternReturnDto saveBiometricPatternReturnDto = synchronization.callSaveBiometricPattern(
                    biometricToSave);

            List<BiometricPatternSyncReturnDTO> biometricIdsSyncList = saveBiometricPatternReturnDto.getPatternSyncronizatedList();
            // An empty list means the platform accepted none of the patterns; its own error
            // message is returned with status 400.
            if (biometricIdsSyncList.isEmpty()) {
                return new ResponseEntity<>(
                        Response.notFound().setError(saveBiometricPatternReturnDto.getErrorMessage()),
                        HttpStatus.BAD_REQUEST);
            }

            // Keyed by the client id, which is the string form of the local entity id.
            Map<String, BiometricPatternSyncReturnDTO> platformIds = biometricIdsSyncList.stream()
                    .collect(Collectors.toMap(BiometricPatternSyncReturnDTO::getClientId, biometric -> biometric));

            // Each pattern is saved with the platform id the platform gave it, so the next pull
            // recognises the platform's copy, and then loaded into the reader's templates, so
            // later identify calls can match it.
            biometricToSave.stream().forEach(biometricPatternEntity -> {
                // An entity absent from the reply makes get return null; the resulting
                // NullPointerException is handled by the catch below, after any earlier entities
                // in the loop were already saved.
                biometricPatternEntity.setPlatformId(platformIds.get(biometricPatternEntity.getId().toString()).getPlatformId());
                biometricPatternRepository.save(biometricPatternEntity);
                addToTemplates(biometricPatternEntity);
            });

        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            LOGGER.error(CABECALHO_SYNCRONIZATION_BIOMETRICS, e.getMessage());

            return new ResponseEntity<>(
                    Response.notFound().setError("Não foi possível sincronizar as digitais com a nuvem, verifique o log da aplicação"),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(Response.ok(), HttpStatus.OK);
    }

    /**
     * Compares only the first two non-null entries; lists with fewer than two entries give false.
     * Example: [A, null, B] compares A with B, while a third non-null entry is never checked.
     */
    private boolean checkSamePattern(List<DoBiometricCaptureDto> biometricPatternEntityList) {
        if (biometricPatternEntityList.size() > 1) {
            String toCompare = null;
            for (DoBiometricCaptureDto biometricPattern : biometricPatternEntityList) {
                // Null entries are skipped, as the save loop does. A null pattern in the first
                // entry keeps toCompare null, so the next entry becomes the reference instead.
                if (Objects.isNull(biometricPattern)) {
                    continue;
                }
                if (Objects.isNull(toCompare)) {
                    toCompare = biometricPattern.getPattern();
                } else {
                    // Returns on the first comparison, so the loop never goes past the second
                    // non-null entry.
                    return verifyBiometric(toCompare, biometricPattern.getPattern());
                }
            }
        }
        return false;
    }

    @Override
    public ResponseEntity<Response> discartBiometricPattern(String employeeId) {
        // Only the id is set; the query uses this entity purely as the employee reference.
        EmployeeEntity employeeEntity = new EmployeeEntity();
        employeeEntity.setId(UUID.fromString(employeeId));
        List<BiometricPatternEntity> biometricPatternRepositoryByEmployeeId = biometricPatternRepository.findByEmployeeIdAndTemporary(
                employeeEntity, true);
        // Each temporary pattern is deleted and also removed from the reader, so later identify
        // calls cannot match it; the enabled flag plays no part here.
        biometricPatternRepositoryByEmployeeId.forEach(biometricPatternEntity -> {
            biometricPatternRepository.delete(biometricPatternEntity);
            removeFromTemplates(biometricPatternEntity);
        });

        // Answers OK even when the employee had no temporary patterns.
        return new ResponseEntity<>(Response.ok(), HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Response> getBiometricPatterns(GetBiometricPatternsDto getBiometricPatternsDto) {
        EmployeeEntity employeeEntity = new EmployeeEntity();
        employeeEntity.setId(UUID.fromString(getBiometricPatternsDto.getEmployeeId()));
        // Temporary patterns and disabled ones are left out of the listing.
        List<BiometricPatternEntity> biometricPatternRepositoryByEmployeeId = biometricPatternRepository.findByEmployeeIdAndTemporaryAndEnabled(
                employeeEntity, false, true);
        if (biometricPatternRepositoryByEmployeeId.isEmpty()) {
            // With no stored patterns the response carries no payload at all rather than an empty
            // list.
            return new ResponseEntity<>(Response.ok(), HttpStatus.OK);
        } else {

            List<BiometricPatternDto> collectedBiometricPatterns = biometricPatternRepositoryByEmployeeId.stream().map(
                    biometricPattern -> {
                        BiometricPatternDto biometricPatternDto = new BiometricPatternDto();
                        biometricPatternDto.setPattern(biometricPattern.getPattern());
                        biometricPatternDto.setPatternNumber(biometricPattern.getPatternNumber());
                        biometricPatternDto.setId(biometricPattern.getId().toString());
                        return biometricPatternDto;
                    }).collect(Collectors.toList());
            return new ResponseEntity<>(Response.ok().setPayload(collectedBiometricPatterns), HttpStatus.OK);
        }
    }

    /**
     * The reader template pairs the pattern string with the entity id, which is what lets
     * identifyBiometricTemplate lead back to the repository.
     */
    private void addToTemplates(BiometricPatternEntity biometricPatternEntity) {
        TemplateDTO templateDTO = new TemplateDTO();
        templateDTO.setFir(biometricPatternEntity.getPattern());
        templateDTO.setInfo(biometricPatternEntity.getId());
        biometricReader.addToTemplates(templateDTO);
    }

    /**
     * Built the same way as addToTemplates, from the pattern string and the entity id.
     */
    private void removeFromTemplates(BiometricPatternEntity biometricPatternEntity) {
        TemplateDTO templateDTO = new TemplateDTO();
        templateDTO.setFir(biometricPatternEntity.getPattern());
        templateDTO.setInfo(biometricPatternEntity.getId());
        biometricReader.removeFromTemplates(templateDTO);
    }
}
