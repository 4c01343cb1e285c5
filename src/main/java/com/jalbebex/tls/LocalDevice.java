package com.jalbebex.tls;

/**
 * The phone's own end of a TLS device set-up, as WiFITransportMgr holds it. No caller reads any
 * member of it yet, so it carries none.
 */
public class LocalDevice {
}
