/*
 * Start and stop logging action for a traces page, built on AbstractLogAction. enableLogging
 * starts trace logging to the chosen file with true as the second argument, disableLogging stops
 * it, and both return the page's boolean result.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.actions.AbstractLogAction;
import com.syroto.tm.ui.traces.TracesPage;

public class LogTracesAction extends AbstractLogAction {

    private static final String START_LOG_TITLE = "Save traces and activate continuous file logging";
    private static final String STOP_LOG_TITLE = "Stop traces file logging";

    private TracesPage tracesViewPage;

    public LogTracesAction(TracesPage tracesViewPage) {
        super(START_LOG_TITLE, STOP_LOG_TITLE);
        this.tracesViewPage = tracesViewPage;
    }

    @Override
    protected boolean disableLogging() {
        return tracesViewPage.stopTraceLogging();
    }

    @Override
    protected boolean enableLogging(String filePath) {
        return tracesViewPage.startTraceLogging(filePath, true);
    }

    @Override
    protected String getDefaultPrefix() {
        // Example: port COM3 gives the prefix TRACES-COM3; the port name is used unchanged here.
        return "TRACES-" + tracesViewPage.getPort().getName();
    }

    @Override
    protected String getDefaultExtension() {
        return "csv";
    }

    @Override
    protected ComputerPort getPort() {
        return tracesViewPage.getPort();
    }

}
