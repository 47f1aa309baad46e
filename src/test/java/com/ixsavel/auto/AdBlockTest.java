/*
 * Checks that AdBlock matches listed hosts and their subdomains without regard to case, and blocks
 * nothing while the flag is off.
 */
package com.ixsavel.auto;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    @Test
    public void listedHostsAndSubdomainsOnlyWhileEnabled() {
        // init also copies the saved setting into enabled, so the flag is then forced on.
        AdBlock.init(RuntimeEnvironment.getApplication());
        AdBlock.enabled = true;
        assertTrue(AdBlock.blocked("doubleclick.net"));
        assertTrue(AdBlock.blocked("ad.g.DoubleClick.net"));
        assertFalse(AdBlock.blocked("example.com"));
        AdBlock.enabled = false;
        assertFalse(AdBlock.blocked("doubleclick.net"));
        assertFalse(AdBlock.blocked("ad.g.doubleclick.net"));
    }
}
