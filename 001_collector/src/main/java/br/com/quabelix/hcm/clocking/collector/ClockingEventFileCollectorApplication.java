package br.com.quabelix.hcm.clocking.collector;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Classe principal da aplicação Clocking Event File Collector.
 *
 * <p>Esta aplicação Spring Boot monitora arquivos com eventos de batidas de ponto
 * (clockings) e os envia para o serviço Clocking Event Reader.
 */
@Log4j2
@SpringBootApplication
@EnableScheduling
public class ClockingEventFileCollectorApplication {

  /**
   * Ponto de entrada principal da aplicação.
   *
   * @param args Argumentos de linha de comando
   */
  public static void main(String[] args) {
    log.info("Iniciando Clocking Event File Collector Application...");
    // SpringApplication.run blocks only until the context is refreshed, so the next log line means
    // startup finished, not that the application stopped.
    SpringApplication.run(ClockingEventFileCollectorApplication.class, args);
    // Never reached if startup throws, so a missing success message points to a context failure.
    log.info("Clocking Event File Collector Application iniciada com sucesso!");
  }
}
