package br.com.quabelix.biometricInterface;

import com.nitgen.SDK.BSP.NBioBSPJNI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the fingerprint reader (a device these machines lack) and its SDK. A finger is
 * "placed" on it by writing a text file: its content is the template that capture() answers. The
 * file is named by the system property {@code biometric.finger.file} (default {@code finger.txt} in
 * the working folder); with no file, no finger is on the reader. identify answers the id of the loaded
 * template whose fir equals the given one, 0 when none does.
 */
public class Nitgen extends BiometricInterface {

    public static final String FINGER_FILE_PROPERTY = "biometric.finger.file";

    private final NBioBSPJNI.DEVICE_INFO_EX device = new NBioBSPJNI.DEVICE_INFO_EX();
    private boolean windowOption;
    private boolean open;
    private List<TemplateDTO> templates = new ArrayList<>();
    private Map<String, Integer> index = new HashMap<>();

    Nitgen() {
    }

    public void setWindowOption(boolean windowOption) {
        this.windowOption = windowOption;
    }

    public NBioBSPJNI.DEVICE_INFO_EX[] deviceInfo() {
        return new NBioBSPJNI.DEVICE_INFO_EX[] {device};
    }

    public void openDevice(NBioBSPJNI.DEVICE_INFO_EX deviceInfo) {
        open = true;
    }

    public void closeDevice(NBioBSPJNI.DEVICE_INFO_EX deviceInfo) {
        open = false;
    }

    /** O template do dedo colocado no leitor, ou null quando não há dedo. */
    public BiometricDTO capture() {
        Path finger = fingerFile();
        if (!open || !Files.exists(finger)) {
            return new BiometricDTO(null);
        }
        try {
            return new BiometricDTO(Files.readString(finger, StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean getCheckFinger() {
        return Files.exists(fingerFile());
    }

    public void setTemplates(List<TemplateDTO> templates) {
        this.templates = new ArrayList<>(templates);
    }

    public void loadIndexSearch() {
        Map<String, Integer> newIndex = new HashMap<>();
        for (TemplateDTO template : templates) {
            if (template.getFir() != null) {
                newIndex.putIfAbsent(template.getFir().trim(), template.getId());
            }
        }
        index = newIndex;
    }

    public int identify(String fir, Integer securityLevel) {
        return fir == null ? 0 : index.getOrDefault(fir.trim(), 0);
    }

    private static Path fingerFile() {
        return Paths.get(System.getProperty(FINGER_FILE_PROPERTY, "finger.txt"));
    }
}
