package dtv.servicex.impl;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Sends http and https traffic to per-host proxies. All other URIs go to the selector that was the
 * default before this one.
 */
public class CustomProxySelector extends ProxySelector {
    private static final Logger _logger = Logger.getLogger(CustomProxySelector.class.getName());
    /**
     * Creating the instance at class load replaces the JVM-wide default ProxySelector, so first
     * use of this class changes proxy selection for every connection.
     */
    private static final CustomProxySelector INSTANCE = new CustomProxySelector();
    private final ProxySelector _defaultProxy;
    private Map<String, XstoreProxy> _proxyMap = new HashMap<>();

    @Inject
    private List<XstoreProxy> _proxyList;

    // Returns the single shared instance
    public static CustomProxySelector getInstance() {
        return INSTANCE;
    }

    // Remembers the current default selector and installs this one as the default
    private CustomProxySelector() {
        super();
        // Captured before setDefault. Otherwise _defaultProxy would be this selector, and select
        // would recurse into itself.
        _defaultProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(this);
    }

    // implementation of the abstract ProxySelector connectFailed method
    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        _logger.error("Failed to connect to a proxy when connecting to " + uri.getHost());

        if ((uri == null) || (sa == null) || (ioe == null)) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }

        _defaultProxy.connectFailed(uri, sa, ioe);
    }

    public Map<String, XstoreProxy> getProxyMap() {
        return _proxyMap;
    }

    /**
     * Must run after _proxyList is injected. A later entry with the same destination host replaces
     * an earlier one. The list is dropped afterwards, so a second call adds nothing.
     */
    public void init() {
        // fill the map of proxies
        if (_proxyList != null) {
            // fill the map with the list
            _proxyList.forEach(xproxy -> _proxyMap.put(xproxy.getDestinationHostName(), xproxy));

            // clear the list and release the reference
            _proxyList.clear();
            _proxyList = null;
        }
    }

    // implementation of the abstract ProxySelector select method
    @Override
    public List<Proxy> select(final URI uri) {
        _logger.debug("Trying to reach URL : " + uri);

        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }

        // If it's an HTTP or HTTPS protocol and the host is in the proxy map
        String protocol = uri.getScheme();
        // The scheme check ignores case, but the host must match a map key exactly.
        if ((("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) &&
                (_proxyMap.containsKey(uri.getHost()))) {

            ArrayList<Proxy> proxyList = new ArrayList<>();
            proxyList.add(_proxyMap.get(uri.getHost()));

            // return the list of proxies with the proxy for this URI host added
            return proxyList;
        }

        if (_defaultProxy != null) {
            return _defaultProxy.select(uri);
        }

        // Reached only when there was no earlier default selector. NO_PROXY means a direct
        // connection.
        ArrayList<Proxy> proxyList = new ArrayList<>();
        // just return no_proxy list
        proxyList.add(Proxy.NO_PROXY);

        return proxyList;
    }
}
