package com.syroto.tm.testing;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class as its module's bundle sees it: the class is loaded again from the test fragment
 * inside {@link TestFramework}, so it reaches the other bundles through their OSGi wiring and services.
 * Use with {@code @RunWith(OsgiTestRunner.class)}.
 */
public class OsgiTestRunner extends Runner implements Filterable {

    private final BlockJUnit4ClassRunner delegate;

    /**
     * @param testClass
     *            the test class as surefire loaded it
     * @throws Exception
     *             if the framework does not start or the class is not in the fragment
     */
    public OsgiTestRunner(Class<?> testClass) throws Exception {
        // The class is loaded again by name through the host bundle, so the fragment's copy runs
        // and its imports resolve through OSGi wiring. The class surefire passes in serves only
        // for its name.
        this.delegate = new BlockJUnit4ClassRunner(TestFramework.host().loadClass(testClass.getName()));
    }

    @Override
    public Description getDescription() {
        return this.delegate.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        this.delegate.run(notifier);
    }

    @Override
    public void filter(Filter filter) throws NoTestsRemainException {
        // Passing the filter on lets surefire run single methods of the reloaded class.
        this.delegate.filter(filter);
    }
}
