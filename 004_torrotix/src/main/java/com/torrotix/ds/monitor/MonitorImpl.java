package com.torrotix.ds.monitor;

import com.torrotix.ds.monitor.agent.AgentMonitorRunner;
import com.torrotix.ds.monitor.application.ApplicationMonitorRunner;
import com.torrotix.ds.monitor.component.ComponentMonitorRunner;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorRunner;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Sets up the monitor runners for agents, applications, components and
 * component summaries, and periodically updates their monitor lists at a
 * configurable run interval.
 *
 */
public class MonitorImpl {
    private static final Logger log = Logger.getLogger(MonitorImpl.class);

    /**
     * A single thread runs every tick, so updates never overlap. A tick that runs late delays the
     * next one rather than running alongside it.
     */
    private final ScheduledExecutorService exec = Executors
            .newSingleThreadScheduledExecutor();
    private AgentMonitorRunner agentMonitorRunner;
    private ApplicationMonitorRunner applicationMonitorRunner;
    private ComponentMonitorRunner componentMonitorRunner;
    private ComponentSummaryMonitorRunner componentSummaryMonitorRunner;

    private int runInterval = 60; // default 60 minutes

    /**
     * Runners come from MonitorLookup, so they are whatever its current provider supplies. Each is
     * set up here, before any tick can call updateMonitorList().
     */
    public MonitorImpl() {
        agentMonitorRunner = MonitorLookup.getAgentMonitorRunner();
        applicationMonitorRunner = MonitorLookup.getApplicationMonitorRunner();
        componentMonitorRunner = MonitorLookup.getComponentMonitorRunner();
        componentSummaryMonitorRunner = MonitorLookup.getComponentSummaryMonitorRunner();
        agentMonitorRunner.setup();
        applicationMonitorRunner.setup();
        componentMonitorRunner.setup();
        componentSummaryMonitorRunner.setup();
    }

    /**
     * @param interval
     *            The interval (minutes) between updates of the monitor lists.
     *            This takes effect on the next call to start().
     */
    public void setRunInterval(int interval) {
        this.runInterval = interval;
    }

    /**
     * Tell the application MonitorRunner to rename.
     */
    public void renameApplication(String name, UUID appId) {
        applicationMonitorRunner.renameApplication(name, appId);
    }

    public void addNewApplication(String name, UUID appId) {
        applicationMonitorRunner.registerApplication(name, appId);
    }

    public void removeDeletedApplication(UUID appId) {
        applicationMonitorRunner.deregisterApplication(appId);
    }

    /**
     * Tell the component MonitorRunner to rename.
     */
    public void renameComponent(String name, UUID compId) {
        componentMonitorRunner.renameComponent(name, compId);
    }
    
    public void addNewComponent(String name, UUID compId){
        componentMonitorRunner.registerComponent(name, compId);
    }

    public void removeDeletedComponent(UUID compId) {
        componentMonitorRunner.deregisterComponent(compId);
    }

    /* Startup */
    public void start() {
        UpdateRunner updateRunner = new UpdateRunner();

        // The first update runs at once, then every runInterval minutes. The interval must be
        // positive or scheduling throws IllegalArgumentException. If an update throws, it is logged
        // and later ticks still run. Calling start() after stop() is rejected by the executor.
        exec.scheduleAtFixedRate(updateRunner, 0, this.runInterval,
                TimeUnit.MINUTES);
    }

    /* Shutdown */
    public void stop() {
        // shutdown() lets a tick already running finish and cancels the later ones.
        if (!exec.isShutdown()) {
            exec.shutdown();
        }
    }

    private void updateListsOnTick() {
        agentMonitorRunner.updateMonitorList();
        applicationMonitorRunner.updateMonitorList();
        componentMonitorRunner.updateMonitorList();
        componentSummaryMonitorRunner.updateMonitorList();
    }

    private class UpdateRunner implements Runnable {
        @Override
        public void run() {
            try {
                updateListsOnTick();
            } catch (RuntimeException e) {
                log.error("Failed to update monitor lists", e);
            }
        }
    }
}
