package com.belvivan.movies;

import com.belvivan.StubTest;

import java.net.BindException;

/**
 * StubTest whose stub server start waits for the port a previous test's server just released
 * (the start right after a test that played media sometimes still finds it in use).
 */
public abstract class MoviesStubTest extends StubTest {
    @Override
    public void startStubs() throws Exception {
        for (int i = 0; ; i++) {
            try {
                super.startStubs();
                return;
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
