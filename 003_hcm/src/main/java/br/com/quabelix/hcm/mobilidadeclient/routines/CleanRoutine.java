/*
 * Deletes stale data from the local database in four independent steps: old clocking events,
 * temporary biometric patterns, patterns of disabled employees, then the disabled employees
 * themselves. The scheduler triggers it every midnight through clean, and RoutineStarter also
 * calls doCleaning once at startup. Each step has its own try block, so a failing repository call
 * is logged with its message and the remaining steps still run.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CleanRoutine {
    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);
    private static final String CABECALHO_CLEANING = "Limpeza de Dados {}";
    private static final String CABECALHO_CLOCKING_EVENTS = "Limpeza de Marcações {}. {}";
    private static final String CABECALHO_BIOMETRICS = "Limpeza de Biometrias {}. {}";
    private static final String CABECALHO_EMPLOYEES = "Limpeza de Colaboradores {}. {}";
    @Autowired
    ClockingEventRepository clockingEventRepository;
    @Autowired
    BiometricPatternRepository biometricPatternRepository;
    @Autowired
    ConfigurationRepository configurationRepository;
    @Autowired
    EmployeeRepository employeeRepository;

    /**
     * Spring's six-field cron reads second, minute, hour, day, month, weekday, so "0 0 0 * * *"
     * fires at 00:00:00 each day in the server's time zone.
     */
    @Transactional
    @Scheduled(cron = "0 0 0 * * *")
    public void clean(){
        this.doCleaning();
    }
    
    @Transactional
    public void doCleaning() {
        LOGGER.info(CABECALHO_CLEANING, "Iniciando a limpeza da base");
        // Catching here instead of letting the exception propagate keeps one failed deletion from
        // aborting the whole run; the error is only logged and nothing is retried.
        try{
            LOGGER.info(CABECALHO_CLOCKING_EVENTS, "Iniciando exclusão das marcações antigas", "");
            clockingEventRepository.deleteOldClockingEvent();
        } catch (Exception e){
            LOGGER.error(CABECALHO_CLOCKING_EVENTS, "Não foi possível excluir as marcações antigas", e.getMessage());
        }
        try{
            LOGGER.info(CABECALHO_BIOMETRICS, "Iniciando exclusão das biometrias temporárias", "");
            biometricPatternRepository.deleteTemporaryBiometricPattern();
        } catch (Exception e){
            LOGGER.error(CABECALHO_BIOMETRICS, "Não foi possível excluir as biometrias temporárias", e.getMessage());
        }
        // Patterns point to their employee (PullSyncronization sets it with setEmployeeId), so the
        // patterns of disabled employees are removed before the employees in the next block.
        try{
            LOGGER.info(CABECALHO_BIOMETRICS, "Iniciando exclusão das biometrias dos colaboradores desabilitados", "");
            biometricPatternRepository.deleteBiometricPatternFromDisabledEmployees();
        } catch (Exception e){
            LOGGER.error(CABECALHO_BIOMETRICS, "Não foi possível excluir as biometrias dos colaboradores desabilitados", e.getMessage());
        }
        try{
            LOGGER.info(CABECALHO_EMPLOYEES, "Iniciando  exclusão dos colaboradores desabilitados", "");
            employeeRepository.deleteDisabledEmployees();
        } catch (Exception e){
            LOGGER.error(CABECALHO_EMPLOYEES, "Não foi possível excluir os colaboradores desabilitados", e.getMessage());
        }
        LOGGER.info(CABECALHO_CLEANING, "Finalizando a limpeza da base");
    }
}
