/*
 * Checks that CallbackExecutor calls its handler once for each registered callback, even when
 * there are more callbacks than worker threads. Listeners served by a started WPServer supply the
 * callbacks. The handler calls searchComplete on each client, and each listener must then hold
 * exactly that one event. The platform is started before each test and stopped after it.
 */
package com.amazon.whisperlink.util;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPServerTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackExecutorTest {

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
    }

    @After
    public void tearDown() {
        PlatformCoreManager.stop();
    }

    @Test
    public void handlerRunsOnceForEachCallback() throws Exception {
        // one more callback than the pool has threads, each held until all have started
        WPServerTest.Listener[] listeners = new WPServerTest.Listener[CallbackExecutor.MAX_WORKING_THREADS + 1];
        CallbackExecutor executor = new CallbackExecutor();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = new WPServerTest.Listener();
        }
        WPServer server = WhisperLinkUtil.createDefaultServer(listeners);
        server.start();
        for (WPServerTest.Listener listener : listeners) {
            executor.addCallback(listener.getRegisteredCallback());
        }
        final CountDownLatch started = new CountDownLatch(listeners.length);
        executor.executeCallbacks(new CallbackExecutorHandler() {
            @Override
            public void executeConnection(TServiceClient client) throws TException {
                started.countDown();
                try {
                    // If not every handler has started within 10 s, await returns false and the
                    // handler still goes on to call searchComplete. Only an interrupt skips the
                    // call.
                    started.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                ((RegistrarCb.Client) client).searchComplete("done");
            }
        }, new RegistrarCb.Client.Factory(), null);
        for (WPServerTest.Listener listener : listeners) {
            assertEquals("searchComplete done", listener.events.poll(10, TimeUnit.SECONDS));
        }
        // Waits 200 ms so that a second, duplicate searchComplete would have time to arrive before
        // each queue is checked for being empty.
        Thread.sleep(200);
        for (WPServerTest.Listener listener : listeners) {
            assertEquals(0, listener.events.size());
        }
        server.stop();
    }
}
