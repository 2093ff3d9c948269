/*
 * A plain JUnit test that PropertyStore returns what was set, and returns an empty string rather
 * than null for an unknown key.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyStoreTest {

    @Test
    public void aPropertyReadsBackAndAnUnknownOneIsEmpty() {
        PropertyStore.setProperty("test.key", "value 1");
        assertEquals("value 1", PropertyStore.getProperty("test.key"));
        assertEquals("", PropertyStore.getProperty("test.unknown"));
    }
}
