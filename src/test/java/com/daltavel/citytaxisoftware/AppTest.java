package com.daltavel.citytaxisoftware;

import org.junit.After;
import org.junit.AfterClass;

/**
 * Base of the Robolectric tests: after each test (and after its own @After) the process statics
 * are cleared (TestSupport.reset), after each class the stand-in's port is freed for other runs.
 */
public abstract class AppTest {

    @After
    public void resetProcess() {
        TestSupport.reset();
    }

    @AfterClass
    public static void freePort() {
        StandInServer.stop();
    }
}
