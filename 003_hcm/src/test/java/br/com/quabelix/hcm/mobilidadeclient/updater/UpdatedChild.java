package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Client de teste sob o 004: registra a versão instalada (version.txt) a cada partida; na primeira sai
 * com 99, como o client depois de baixar a atualização, e na seguinte com 98.
 */
public class UpdatedChild {

    public static void main(String[] args) throws Exception {
        Path runs = Paths.get("runs.log");
        boolean first = !Files.exists(runs);
        Files.writeString(runs, Files.readString(Paths.get("version.txt")).trim() + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.exit(first ? UpdaterManager.EXIT_CODE : 98);
    }
}
