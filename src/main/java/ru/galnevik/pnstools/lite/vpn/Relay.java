package ru.galnevik.pnstools.lite.vpn;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;

/** Ретранслятор TCP и UDP из TUN-интерфейса в настоящие сокеты. */
public final class Relay {
    /** Writes one packet into the tunnel. */
    public interface W {
        void write(byte[] packet, int offset, int length) throws IOException;
    }

    /** Keeps a socket out of the tunnel. */
    public interface P {
        boolean protect(Socket socket);
    }

    public final W out;
    public final AppUpdater$$ExternalSyntheticLambda5 sink;
    public final P protect;
    public volatile Consumer<String> debug;
    public final Map<String, Object> tcp = new ConcurrentHashMap<>();

    public Relay(W out, AppUpdater$$ExternalSyntheticLambda5 sink, P protect) {
        this.out = out;
        this.sink = sink;
        this.protect = protect;
    }

    public void onPacket(byte[] packet, int length) {
    }

    public void stop() {
    }
}
