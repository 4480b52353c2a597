/*
 * Pairs a plugin task request with the work to run for it; run simply delegates to the wrapped
 * Runnable, while the request stays readable.
 */
package com.torrotix.ds.plugin.automation;

public class DelayedPluginTask implements Runnable {
    private final PluginTaskRequest request;
    private final Runnable runner;

    DelayedPluginTask(PluginTaskRequest request, Runnable runner) {
        this.request = request;
        this.runner = runner;
    }
    
    public PluginTaskRequest getRequest() {
        return request;
    }
    
    @Override
    public void run() {
        runner.run();
    }
}
