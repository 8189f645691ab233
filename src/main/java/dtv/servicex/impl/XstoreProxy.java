/*
 * A Proxy that also records the destination host it serves, so a selector can look proxies up by
 * that host name.
 */
package dtv.servicex.impl;

import java.net.Proxy;
import java.net.SocketAddress;

public class XstoreProxy extends Proxy {

    private String _destinationHostName;

    public XstoreProxy(Proxy.Type argType, SocketAddress argSa, String argDestHostName) {
        super(argType, argSa);
        _destinationHostName = argDestHostName;
    }

    public String getDestinationHostName() {
        return _destinationHostName;
    }
}
