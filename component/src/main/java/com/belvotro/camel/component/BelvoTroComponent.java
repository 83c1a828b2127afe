package com.belvotro.camel.component;

import com.belvotro.BelvoTroEngine;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.spi.annotations.Component;
import org.apache.camel.support.DefaultComponent;

/**
 * BelvoTro Camel component.
 *
 * Hosts a shared embedded BelvoTroEngine for all belvotro: endpoints.
 */
@Component("belvotro")
public class BelvoTroComponent extends DefaultComponent {

    /**
     * One engine is shared by every belvotro: endpoint of this component; it is created on first
     * use and released when the component stops.
     */
    private volatile BelvoTroEngine engine;

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        BelvoTroEndpoint endpoint = new BelvoTroEndpoint(uri, this);
        endpoint.setName(remaining);
        // Validation must follow setProperties, because script and scriptResource are only set
        // from the URI parameters here.
        setProperties(endpoint, parameters);
        endpoint.validateConfiguration();
        return endpoint;
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once built, and the recheck
     * under the lock keeps two threads from each creating an engine.
     */
    BelvoTroEngine engine() {
        BelvoTroEngine existing = engine;
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            if (engine == null) {
                engine = new BelvoTroEngine();
            }
            return engine;
        }
    }

    @Override
    protected void doStop() throws Exception {
        try {
            BelvoTroEngine existing = engine;
            if (existing != null) {
                existing.close();
                // Cleared so that a restarted component builds a fresh engine instead of reusing a
                // closed one.
                engine = null;
            }
        } finally {
            // Runs even if closing the engine throws, so the base stop logic always completes.
            super.doStop();
        }
    }
}
