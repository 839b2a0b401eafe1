/*
 * Tests PriorityConfig.parseOrDefault. Well-formed JSON should yield its slot id, its channel
 * order and its per-channel wait times, with 2000 for any channel that wt leaves out. Null, empty
 * or unparsable input should yield the slot id passed in, with "download" as the only channel.
 */
package com.duapps.ad.video2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityConfigTest {

    @Test
    public void parsesPriorityAndWaitTimesWithTheirDefault() {
        PriorityConfig c = PriorityConfig.parseOrDefault(7,
                "{\"sid\":12,\"priority\":[\"facebook\",\"admobv\"],\"wt\":{\"facebook\":500}}");
        assertEquals(12, c.slotId);
        assertEquals(Arrays.asList("facebook", "admobv"), c.priority);
        assertEquals(Long.valueOf(500L), c.waitTimes.get("facebook"));
        assertEquals(Long.valueOf(2000L), c.waitTimes.get("admobv"));
    }

    @Test
    public void fallsBackToTheDownloadChannelForMissingOrBrokenJson() {
        // Each of the three inputs falls back the same way: the passed-in 7 replaces any sid, and
        // the priority list becomes just "download".
        for (String json : new String[] {null, "", "{not json"}) {
            PriorityConfig c = PriorityConfig.parseOrDefault(7, json);
            assertEquals(7, c.slotId);
            assertEquals(Collections.singletonList("download"), c.priority);
        }
    }
}
