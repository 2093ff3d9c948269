/*
 * Robolectric tests of licence activation and the licence file, each in a new temporary folder.
 * The first test runs activate2 against a local ActivationServer stub, which it reaches through
 * the activation.url system property. The second test writes a licence file and reads it back
 * through a callback.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatevia.barcode.stubs.ActivationServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theRefusingServerActivatesNothing() throws Exception {
        // As the test name says, this stub refuses. activate2 must then return false and leave no
        // licence file in the folder.
        ActivationServer server = new ActivationServer(0);
        System.setProperty("activation.url", server.url());
        try {
            String dirPath = folder.getRoot().getPath();
            assertFalse(LicenseActivator.activate2(RuntimeEnvironment.getApplication(), "LICENCE-1", dirPath));
            assertFalse(new File(BarcodeUtils.getLicenseFilePath(dirPath)).exists());
            // Exactly one request is made, with no retry after the refusal, and its body is a form
            // field named data.
            assertEquals(1, server.requests().size());
            assertTrue(server.requests().get(0).startsWith("data="));
        } finally {
            // Clearing the property in finally keeps later tests from sending to this stopped
            // server, even when an assertion fails.
            System.clearProperty("activation.url");
            server.stop();
        }
    }

    @Test
    public void aLicenceFileReadsBackAsWritten() throws Exception {
        String dirPath = folder.getRoot().getPath();
        List<String> loaded = new ArrayList<>();
        // Before any write, readLicenseFile returns false and never calls the callback. The final
        // list check confirms that, since a call here would add an extra entry.
        assertFalse(BarcodeUtils.readLicenseFile(RuntimeEnvironment.getApplication(), dirPath, (code, signature) -> loaded.add(code)));

        assertTrue(BarcodeUtils.writeLicenseFile(RuntimeEnvironment.getApplication(), "LICENCE-1", "SIGNATURE", dirPath));
        assertTrue(BarcodeUtils.readLicenseFile(RuntimeEnvironment.getApplication(), dirPath, (code, signature) -> {
            loaded.add(code);
            loaded.add(signature);
        }));
        // Only the second read's code and signature are in the list, in that order.
        assertEquals(List.of("LICENCE-1", "SIGNATURE"), loaded);
    }
}
