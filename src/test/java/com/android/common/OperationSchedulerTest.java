/*
 * Drives one OperationScheduler through transient errors, moratoriums, a success and disabling,
 * and checks getNextTimeMillis after each step. Its state is kept in a Robolectric
 * SharedPreferences file.
 */
package com.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationSchedulerTest {

    /** The rules the check-in loop rests on: no trigger of 0 gets past a lower bound. */
    @Test
    public void triggersWaitOutBackoffMoratoriumAndMinimumAfterSuccess() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("scheduler", 0);
        OperationScheduler.Options opts = new OperationScheduler.Options();
        opts.minTriggerMillis = 30000;
        opts.periodicIntervalMillis = 3600000;
        opts.backoffExponentialMillis = 5000;
        long now = System.currentTimeMillis();

        // This instance only writes the trigger. The second one reads it back from prefs, so the
        // scheduler's state must live in the preferences and not in the object.
        new OperationScheduler(prefs).setTriggerTimeMillis(0);
        OperationScheduler scheduler = new OperationScheduler(prefs);
        // With no success recorded yet, a trigger of 0 is lifted to minTriggerMillis, 30000.
        assertEquals(30000, scheduler.getNextTimeMillis(opts));
        scheduler.onTransientError();
        scheduler.onTransientError();
        scheduler.setTriggerTimeMillis(0);
        // Two transient errors put the next time 10000 ms after now, twice
        // backoffExponentialMillis. The 1 s window allows for the clock moving during the test.
        long next = scheduler.getNextTimeMillis(opts);
        assertTrue(next >= now + 10000 && next < now + 11000);

        scheduler.resetTransientError();
        assertTrue(scheduler.setMoratoriumTimeHttp("120"));
        next = scheduler.getNextTimeMillis(opts);
        assertTrue(next >= now + 120000 && next < now + 121000);
        assertTrue(scheduler.setMoratoriumTimeHttp("Sun, 06 Nov 1994 08:49:37 GMT"));
        // The HTTP date is stored as epoch milliseconds under this key. An unparsable value such
        // as soon is refused with false.
        assertEquals(784111777000L, prefs.getLong("OperationScheduler_moratoriumTimeMillis", 0));
        assertFalse(scheduler.setMoratoriumTimeHttp("soon"));

        scheduler.onSuccess();
        long success = scheduler.getLastSuccessTimeMillis();
        assertEquals(success + 3600000, scheduler.getNextTimeMillis(opts));
        scheduler.setTriggerTimeMillis(0);
        assertEquals(success + 30000, scheduler.getNextTimeMillis(opts));
        for (int i = 0; i < 40; i++) {
            scheduler.onTransientError();
        }
        next = scheduler.getNextTimeMillis(opts);
        // Forty errors leave the next time one periodic interval, an hour, after now, not growing
        // without bound.
        assertTrue(next >= now + 3600000 && next < now + 3601000);

        scheduler.setEnabledState(false);
        assertEquals(Long.MAX_VALUE, scheduler.getNextTimeMillis(opts));
    }
}
