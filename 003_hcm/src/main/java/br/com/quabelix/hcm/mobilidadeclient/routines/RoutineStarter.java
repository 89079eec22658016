/*
 * Runs the startup sequence once, after Spring has injected this bean's dependencies: pull from
 * the platform, push sync, company data update, cleaning, then loading the reader's templates.
 * Each step sits in its own try block that logs only the exception message, so an exception in one
 * step doesn't stop the later steps or the bean's creation.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.hcm.mobilidadeclient.service.company.CompanyService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoutineStarter {
    @Autowired
    ClockingEventRoutine clockingEventRoutine;
    @Autowired
    Synchronization synchronization;
    @Autowired
    PullSyncronization pullSyncronization;
    @Autowired
    CompanyService companyService;
    @Autowired
    CleanRoutine cleanRoutine;

    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);


    /**
     * The clocking routine runs last so it reads the enabled patterns left after pulling and
     * cleaning have changed them.
     */
    @PostConstruct
    public void start(){
        doPullSyncronization();
        doSyncronization();
        doCompanyUpdate();
        doClean();
        doClockingEventRoutine();
    }

    public void doPullSyncronization() {
        try {
            pullSyncronization.doPullSyncronize();
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }
    }

    public void doSyncronization() {
        try {
            synchronization.doSyncronize();
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }

    }

    public void doCompanyUpdate() {
        try {
            companyService.updateCompanyData();
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }
    }

    public void doClean() {
        try{
            cleanRoutine.doCleaning();
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }
    }

    public void doClockingEventRoutine() {
        try{
            clockingEventRoutine.start();
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }
    }
}
