/*
 * Wraps the Nitgen biometric interface as a Spring bean that keeps one fingerprint device open and
 * a list of TemplateDTOs mirrored into the SDK. The constructor looks up the interface,
 * @PostConstruct opens the first reported device and @PreDestroy closes it. deviceOpen records
 * whether opening worked, and a capture reopens the device when it did not. When the interface is
 * present, each template change replaces the SDK's template list and rebuilds its index with
 * loadIndexSearch, and findUUIDinTemplates maps an integer template id back to the template's
 * UUID.
 */
package br.com.quabelix.hcm.mobilidadeclient.provider;

import br.com.quabelix.biometricInterface.BiometricDTO;
import br.com.quabelix.biometricInterface.BiometricInterface;
import br.com.quabelix.biometricInterface.BiometricManufacturer;
import br.com.quabelix.biometricInterface.Nitgen;
import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;
import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;

import com.nitgen.SDK.BSP.NBioBSPJNI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NitgenBiometricReaderProvider implements BiometricReader {

    /**
     * Stays null when the Nitgen interface is not available; the template methods then only update
     * templatesDTOS, while device, capture and identify calls go straight to it.
     */
    Nitgen nitgenInterface;
    /**
     * Holds the list passed to loadTemplates itself, not a copy, so addToTemplates and
     * removeFromTemplates change the caller's list and need it to be mutable.
     */
    List<TemplateDTO> templatesDTOS;
    private boolean captureForEnroll;
    
    private static final String LOG_HEADER = "Leitora {}";
    private static final Logger LOGGER = LoggerFactory.getLogger(Synchronization.class);
    
    private boolean isCapturing = false;
    /**
     * True only after openDevice succeeded through initDevice or ensureDeviceOpen; cleared when
     * closing or when a capture finds no device, so a failed start-up open is retried on the next
     * capture.
     */
    private boolean deviceOpen = false;

    public NitgenBiometricReaderProvider() {
        try {
            Optional<BiometricInterface> biometricInterface = BiometricInterface.GetBiometricInterface(BiometricManufacturer.FINGERPRINT_NITGEN);
            if (biometricInterface.isPresent()) {
                nitgenInterface = (Nitgen) biometricInterface.get();
                setWindowOption();
            }
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, e.getMessage());
        }
    }
    
    @PostConstruct
    public void initDevice() {
        try {
            openDevice();
            deviceOpen = true;
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, "Falha ao abrir device na inicialização: " + e.getMessage());
        }
    }

    @PreDestroy
    public void destroyDevice() {
        try {
            if (deviceOpen) {
                closeDevice();
                deviceOpen = false;
            }
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, e.getMessage());
        }
    }

    private void ensureDeviceOpen() throws DeviceNotFoundException {
        if (!deviceOpen) {
            LOGGER.info(LOG_HEADER, "Device não estava aberto. Tentando abrir...");
            openDevice();
            deviceOpen = true;
        }
    }

    public void setWindowOption() {
        nitgenInterface.setWindowOption(true);
    }

    /**
     * Queries the SDK for attached devices on each call and picks the first one; with none
     * attached it throws DeviceNotFoundException, which openDevice and closeDevice rethrow after
     * logging.
     */
    public NBioBSPJNI.DEVICE_INFO_EX getDeviceToUse() throws DeviceNotFoundException {
        NBioBSPJNI.DEVICE_INFO_EX devices[] = nitgenInterface.deviceInfo();
        if (devices.length <= 0) {
            throw new DeviceNotFoundException();
        }
        return devices[0];
    }

    @Override
    public void openDevice() throws DeviceNotFoundException {
        try {
            nitgenInterface.openDevice(getDeviceToUse());
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, e.getMessage());
            throw e;
        }
    }

    @Override
    public void closeDevice() throws DeviceNotFoundException {
        try {
            nitgenInterface.closeDevice(getDeviceToUse());
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, e.getMessage());
            throw e;
        }
    }

    @Override
    public String doBiometricCapture() throws BiometricInterfaceNotFoundException {
        if (!isCapturing) {
            isCapturing = true;
            try {
                ensureDeviceOpen();
                BiometricDTO dto = nitgenInterface.capture();
                return dto.getTemplate();
            } catch (DeviceNotFoundException e) {
                deviceOpen = false;
                LOGGER.error(LOG_HEADER, "Device não encontrado ao capturar: " + e.getMessage());
                throw new BiometricInterfaceNotFoundException();
            } finally {
                // Runs on success and on any exception, so a failed capture does not leave later
                // captures refused.
                isCapturing = false;
            }
        }
        // Reached only when a capture is already in progress; the caller gets the same exception
        // as for a missing device.
        throw new BiometricInterfaceNotFoundException();
    }

    @Override
    public boolean checkFinger() {
        return nitgenInterface.getCheckFinger();
    }

    @Override
    public void loadTemplates(List<TemplateDTO> templates) {
        this.templatesDTOS = templates;
        if (Objects.nonNull(nitgenInterface)) {
            nitgenInterface.setTemplates(templates);
            nitgenInterface.loadIndexSearch();
        }
    }

    @Override
    public void addToTemplates(TemplateDTO templateDTO) {
        // A first addition without an earlier load starts a fresh list, so the new template gets
        // id 1; with ids 1, 2 and 5 loaded it gets 6.
        if (Objects.isNull(templatesDTOS))
            this.templatesDTOS = new ArrayList<>();

        // Ids are the highest id in use plus one, so a removal never lets a new id repeat one
        // still in use.
        templateDTO.setId(templatesDTOS.stream().mapToInt(TemplateDTO::getId).max().orElse(0) + 1);
        this.templatesDTOS.add(templateDTO);

        if (Objects.nonNull(nitgenInterface)) {
            nitgenInterface.setTemplates(this.templatesDTOS);
            nitgenInterface.loadIndexSearch();
        }
    }

    @Override
    public UUID identifyBiometricTemplate(Integer id) throws TemplateInfoNotFound {
        return findUUIDinTemplates(id);
    }

    @Override
    public Optional<Integer> identify(String fingerPrint) {
        // The security level is read as text from ReadersConfig and stripped of carriage returns
        // and line feeds before parsing, so a value like "5\r\n" becomes 5; anything else
        // non-numeric throws NumberFormatException.
        int identify = nitgenInterface.identify(fingerPrint, Integer.valueOf(
            ReadersConfig.getSecurityLevel().replaceAll("[\r\n]", "")
        ));
        // A result of 0 is reported as an empty Optional and any other value is returned
        // unchanged.
        if (identify == 0)
            return Optional.empty();
        return Optional.of(identify);
    }

    @Override
    public Boolean verifyMatch(String original, String toCompare) {
        return false;
    }


    @Override
    public void removeFromTemplates(TemplateDTO template) {
        // Matches on the UUID in info rather than on id, so every entry sharing that UUID is
        // dropped; ids of the remaining entries are not renumbered.
        templatesDTOS.removeIf(t -> Objects.equals(t.getInfo(), template.getInfo()));
        if (Objects.nonNull(nitgenInterface)) {
            nitgenInterface.setTemplates(templatesDTOS);
            nitgenInterface.loadIndexSearch();
        }
    }

    /**
     * Returns the info of the first entry in list order with the given id. No match, or a list
     * that was never set, ends in TemplateInfoNotFound, the latter after its failure is logged.
     */
    public UUID findUUIDinTemplates(int templateId) throws TemplateInfoNotFound {
        try {
            for (TemplateDTO templateDTO : templatesDTOS) {
                if (templateDTO.getId() == templateId)
                    return templateDTO.getInfo();
            }
        } catch (Exception e) {
            LOGGER.error(LOG_HEADER, e.getMessage());
        }
        throw new TemplateInfoNotFound();
    }

    @Override
    public boolean doingCaptureForEnroll() {
        return captureForEnroll;
    }

    @Override
    public void setCaptureForEnroll(Boolean enroll) {
        this.captureForEnroll = enroll;
    }

    @Override
    public String getVendor() {
        return "Nitgen";
    }
}
