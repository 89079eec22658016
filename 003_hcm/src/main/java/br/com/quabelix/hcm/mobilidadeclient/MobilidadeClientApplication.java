/*
 * Starts the Spring Boot client: a shutdown hook is registered first, then the optional
 * auto-updater runs, and only then is the Spring context built with the profile and port read from
 * ReadersConfig. The context is kept in a static field so the hook can close it later. Every exit
 * path goes through Runtime.exit, which runs that hook, so stop closes the context whether the
 * user pressed the exit button, the updater finished a download or the JVM is stopped from
 * outside.
 */
package br.com.quabelix.hcm.mobilidadeclient;

import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;
import br.com.quabelix.hcm.mobilidadeclient.updater.UpdaterListener;
import br.com.quabelix.hcm.mobilidadeclient.updater.UpdaterManager;
import br.com.quabelix.hcm.mobilidadeclient.updater.VersionProperties;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Controller;

@SpringBootApplication
@EnableScheduling
@Controller
public class MobilidadeClientApplication {
	static Logger logger = LoggerFactory.getLogger(MobilidadeClientApplication.class);
	/**
	 * Exit status used by exitButtonAction, kept apart from UpdaterManager.EXIT_CODE so the two
	 * ways of ending can be told apart.
	 */
	private static final int SHUTDOWN_CODE = 98;
	private static ConfigurableApplicationContext applicationContext;

	static synchronized public void main(String[] args) throws IOException {
		MobilidadeClientApplication.start();
	}

	private static synchronized void start() throws IOException {
		// Registered before anything else starts, so even a context built moments later is closed
		// when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(MobilidadeClientApplication::stop));

		// Runs before the Spring context exists; a finished download exits the JVM from the
		// listener, so the server may never start.
		runAutoUpdater();

		// CR and LF are stripped so the values stay on one log line and one command-line argument
		// each.
		String profile = ReadersConfig.getProfile().replaceAll("[\r\n]", "");
		String serverPort = ReadersConfig.getServerPort().replaceAll("[\r\n]", "");

		logger.info("Ambiente utilizado: {}", profile);
		logger.info("Porta: {}", serverPort);

		SpringApplicationBuilder builder = new SpringApplicationBuilder(MobilidadeClientApplication.class);
		// Not headless, so AWT and desktop classes remain usable inside the context.
		builder.headless(false);

		// Guards against building a second context if start is reached again.
		if (applicationContext == null) {
			applicationContext = builder.run("--spring.profiles.active=" + profile, "--server.port=" + serverPort);
		}
	}

	private static void runAutoUpdater() throws IOException {
		// get() is called below without a check, so getVersion must return a present value or
		// startup throws NoSuchElementException.
		final Optional<String> version = VersionProperties.getVersion(MobilidadeClientApplication.class);

		logger.info("Versao do Mobilidade: {}", version.get());
		logger.info("Atualizacao automatica: {}", ReadersConfig.isUpdaterEnabled());

		if (ReadersConfig.isUpdaterEnabled()) {
			UpdaterManager updaterManager = MobilidadeClientApplication.createUpdaterManager();
			updaterManager.setApplicationVersion(version.get());
			updaterManager.start();
		}
	}

	synchronized private static void stop() {
		// Skips exit when no context was ever built or it has already stopped, e.g. when the
		// updater exited before Spring started.
		if (applicationContext != null && applicationContext.isRunning()) {
			SpringApplication.exit(applicationContext);
		}
	}

	protected static UpdaterManager createUpdaterManager() {
		return new UpdaterManager(new UpdaterListener() {
			@Override
			public void updateFailed(Throwable e) {
				MobilidadeClientApplication.logger.error("Erro buscando a atualizacao do MobilidadeClient.", e);
			}

			@Override
			public void foundNewVersion(String msg) {
				MobilidadeClientApplication.logger.info(msg);
			}

			@Override
			public void fileDownloaded() {
				MobilidadeClientApplication.logger.info("Realizado download do arquivo de atualizacao, finalizando a aplicacao MobilidadeClient.");
				// Ends the JVM with the updater's own status; the shutdown hook still runs and
				// closes the context.
				Runtime.getRuntime().exit(UpdaterManager.EXIT_CODE);
			}

		});
	}

	public static void exitButtonAction() {
		Runtime.getRuntime().exit(SHUTDOWN_CODE);
	}
}
