/*
 * Port status action that opens TracesConfigurationDialog for its port. Its monitored features are
 * the port state plus the target's trace labels and trace levels; the latter two are added with
 * IStatus.WARNING.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;
import com.syroto.tm.ui.traces.dialogs.TracesConfigurationDialog;

import org.eclipse.core.runtime.IStatus;

public class ConfigureTracesAction extends AbstractStatusAction {

    /**
     * Built once in the static initializer and shared by every instance; setReadOnly is called
     * only after all three features have been added.
     */
    private static final MonitoredFeatures monitoredFeatures = new MonitoredFeatures();
    static {
        monitoredFeatures.addFeature(new MonitoredFeature(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE));
        monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, TargetmanagementPackage.Literals.TARGET__TRACE_LABELS));
        monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, TargetmanagementPackage.Literals.TARGET__TRACE_LEVELS));
        monitoredFeatures.setReadOnly();
    }

    public ConfigureTracesAction(ComputerPort port) {
        super(port);
        setToolTipText("Remote traces configuration");
        setImageDescriptor(Activator.getImageDescriptor("icons/configure.png"));
    }

    @Override
    public void run() {
        new TracesConfigurationDialog(getPort()).open();
    }

    @Override
    public MonitoredFeatures getMonitoredFeatures() {
        return monitoredFeatures;
    }
}
