// Stand-in for the Airoha headset SDK (not served by any registry): only the listener types the
// app registers on AirohaLink. Written from the app's callers.
package com.airoha.android.lib.transport;

public class PacketParser {

    public interface OnRacePacketListener {
        void handleRespOrInd(int pktType, byte[] payload, int payloadlen);
    }

    public interface OnAirohaRespTimeoutListener {
        void OnRespTimeout();
    }
}
