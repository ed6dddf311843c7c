/*
 * Answers Eclipse expression tests on ComputerPort receivers: for the "state" property it compares
 * the string form of the port's state with that of the expected value. Any other receiver or
 * property tests false.
 */
package com.syroto.tm.ui.propertytester;

import com.syroto.tm.model.targetmanagement.ComputerPort;

import org.eclipse.core.expressions.PropertyTester;

public class ComputerPortPropertyTester extends PropertyTester {

    protected static final String STATE = "state";

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof ComputerPort && property.equals(STATE)) {
            ComputerPort computerPort = (ComputerPort) receiver;
            return computerPort.getState().toString().equals(expectedValue.toString());
        }
        return false;
    }

}
