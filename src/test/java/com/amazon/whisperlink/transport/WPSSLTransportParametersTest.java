/*
 * Checks that WPSSLTransportParameters keeps only the cipher suites whose names contain no
 * rejected word, both when it is built and after the rejected words change.
 */
package com.amazon.whisperlink.transport;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPSSLTransportParametersTest {

    @Test
    public void suitesWithRejectedWordsAreLeftOut() {
        String[] suites = {"TLS_RSA_WITH_NULL_SHA256", "TLS_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"};
        WPSSLTransportParameters params = new WPSSLTransportParameters(null, suites);
        assertArrayEquals(new String[]{"TLS_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"}, params.cipherSuites);

        // The words are lowercase and the names uppercase, so the test expects matching to ignore
        // case and "cbc" to drop the third suite.
        params.rejectedSuites = new String[]{"null", "cbc"};
        params.setCipherSuites(suites);
        assertArrayEquals(new String[]{"TLS_AES_128_GCM_SHA256"}, params.cipherSuites);
    }
}
