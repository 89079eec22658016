/*
 * Callback contract for reporting a newer version and delivering a new configuration map.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.util.Map;

public interface ConfigListener {
    void foundNewVersion(String message);

    void newConfig(Map<String, String> newConfig);
}
