package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Aplicação de teste supervisionada pelo updater: registra cada execução em runs.log
 * (com o conteúdo de app.txt) e sai com 99, depois com 7 e por fim com 98.
 */
public class SupervisedChild {

    public static void main(String[] args) throws Exception {
        Path runs = Paths.get("runs.log");
        // Each run appends one line, so runs 0, 1 and 2 exit with 99, 7 and 98, and any later run
        // with 98.
        int run = Files.exists(runs) ? Files.readAllLines(runs).size() : 0;
        // One line per run, such as "-start v1": the arguments, then the trimmed app.txt.
        Files.writeString(runs, String.join(" ", args) + " " + Files.readString(Paths.get("app.txt")).trim() + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.exit(run == 0 ? 99 : run == 1 ? 7 : 98);
    }
}
