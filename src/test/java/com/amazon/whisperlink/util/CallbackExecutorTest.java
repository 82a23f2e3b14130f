package com.amazon.whisperlink.util;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPServerTest;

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
        WPServerTest.Listener first = new WPServerTest.Listener();
        WPServerTest.Listener second = new WPServerTest.Listener();
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{first, second});
        server.start();
        CallbackExecutor executor = new CallbackExecutor();
        executor.addCallback(first.getRegisteredCallback());
        executor.addCallback(second.getRegisteredCallback());
        executor.executeCallbacks(new CallbackExecutorHandler() {
            @Override
            public void executeConnection(TServiceClient client) throws TException {
                ((RegistrarCb.Client) client).searchComplete("done");
            }
        }, new RegistrarCb.Client.Factory(), null);
        assertEquals("searchComplete done", first.events.poll(10, TimeUnit.SECONDS));
        assertEquals("searchComplete done", second.events.poll(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(0, first.events.size() + second.events.size());
        server.stop();
    }
}
