// Stand-in for Tor: a Robolectric shadow of tor-android's org.torproject.jni.TorService, whose static
// initializer loads libtor, a native Android library, and whose onCreate starts Tor. This one loads
// and starts nothing. Its bootstrap progress rises on each query until 100, and from then on it
// answers the port that it really holds on 127.0.0.1 (opened on create, closed on destroy) as Tor's
// SOCKS port. The real onBind and LocalBinder stay in use.
package com.valratra.jbrows.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.torproject.jni.TorService;

@Implements(TorService.class)
public class ShadowTorService {
    private ServerSocket socks;
    private int progress;

    @Implementation protected static void __staticInitializer__() {}

    @Implementation protected void onCreate() throws IOException {
        socks = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @Implementation protected void onDestroy() throws IOException {
        if (socks != null) socks.close();
        socks = null;
    }

    @Implementation protected synchronized String getInfo(String key) {
        // Any other key gives null here, whereas the real service asks Tor's control port for it.
        if (!"status/bootstrap-phase".equals(key)) return null;
        progress = Math.min(100, progress + 50);
        return "NOTICE BOOTSTRAP PROGRESS=" + progress + " TAG=" + (progress < 100 ? "loading_descriptors" : "done")
            + " SUMMARY=\"" + (progress < 100 ? "Loading relay descriptors" : "Done") + "\"";
    }

    @Implementation protected synchronized int getSocksPort() {
        return progress < 100 || socks == null ? -1 : socks.getLocalPort();
    }
}
