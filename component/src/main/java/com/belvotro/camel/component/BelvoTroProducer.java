/*
 * Runs each exchange's current message body through the component's shared engine, using the
 * endpoint's resolved script and optional input and output MIME overrides. The transform output is
 * then written back onto the exchange.
 */
package com.belvotro.camel.component;

import com.belvotro.TransformResult;
import com.belvotro.camel.support.BelvoTroCamelSupport;

import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultProducer;

/**
 * Producer that runs BelvoTro transformations for Camel exchanges.
 */
public class BelvoTroProducer extends DefaultProducer {

    private final BelvoTroEndpoint endpoint;

    public BelvoTroProducer(BelvoTroEndpoint endpoint) {
        super(endpoint);
        this.endpoint = endpoint;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        // engine() creates the shared engine on the first exchange. The spec is fetched for every
        // exchange and reloaded each time unless caching is on.
        TransformResult result = endpoint.getBelvoTroComponent().engine().transform(
                BelvoTroCamelSupport.buildRequest(
                        exchange,
                        exchange.getMessage().getBody(),
                        endpoint.resolveExecutionSpec(),
                        endpoint.getInputMime(),
                        endpoint.getOutputMime()));

        BelvoTroCamelSupport.applyOutput(exchange, result.output());
    }
}
