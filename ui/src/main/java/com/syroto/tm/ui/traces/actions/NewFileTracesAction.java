/*
 * Switches a traces page's logging to a new CSV file: the base class proposes a TRACES-prefixed
 * name, and startLogging passes false as the second argument, where LogTracesAction passes true.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.traces.TracesPage;

public class NewFileTracesAction extends AbstractNewFileLogAction {

    private TracesPage tracesViewPage;

    public NewFileTracesAction(TracesPage tracesViewPage) {
        super();
        this.tracesViewPage = tracesViewPage;
    }

    @Override
    protected ComputerPort getPort() {
        return tracesViewPage.getPort();
    }

    @Override
    protected void startLogging(String filePath) {
        tracesViewPage.startTraceLogging(filePath, false);
    }

    @Override
    protected String getFileExtension() {
        return "csv";
    }

    @Override
    protected String getDefaultFilePrefix() {
        return "TRACES";
    }

}
