package br.com.quabelix.hcm.clocking.collector.updater;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Coletor de teste: registra sua versão e seu PID em collector.log e fica em execução.
 */
public class FakeCollector {

    public static void main(String[] args) throws Exception {
        // The version is the jar manifest's Implementation-Version. Line example: "2.0 12345".
        String line = FakeCollector.class.getPackage().getImplementationVersion() + " " + ProcessHandle.current().pid() + "\n";
        Files.writeString(Paths.get("collector.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Never returns on its own; only killing the process stops it.
        Thread.sleep(Long.MAX_VALUE);
    }
}
