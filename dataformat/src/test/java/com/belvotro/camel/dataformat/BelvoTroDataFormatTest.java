/*
 * Configures one belvotro data format with an inline script, binds it in the registry, and checks
 * marshal and unmarshal with it. Marshal gives the transformed bytes with a Content-Type header.
 * Unmarshal gives the body as text and writes the output type and its parameters as
 * belvotro.output headers.
 */
package com.belvotro.camel.dataformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BelvoTroDataFormatTest {

    private final CamelContext context = new DefaultCamelContext();

    private ProducerTemplate template;

    @BeforeEach
    void start() throws Exception {
        BelvoTroDataFormat format = (BelvoTroDataFormat) context.resolveDataFormat("belvotro");
        // The %output line gives the type application/json and the property charset=UTF-8, which
        // the Content-Type header joins back as application/json; charset=UTF-8.
        format.setScript("%output application/json; charset=UTF-8\n{\"name\": $uppercase(name)}");
        // It is bound under the name that custom("belvotro") looks up, so both routes use this
        // configured instance.
        context.getRegistry().bind("belvotro", format);
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:marshal").marshal().custom("belvotro");
                from("direct:unmarshal").unmarshal().custom("belvotro");
            }
        });
        context.start();
        template = context.createProducerTemplate();
    }

    @AfterEach
    void stop() {
        context.stop();
    }

    @Test
    void marshalWritesTransformedBytes() {
        Exchange exchange = template.request("direct:marshal", e -> e.getMessage().setBody("{\"name\": \"ada\"}"));

        // The marshalled body is converted to String before it is compared.
        assertEquals("{\"name\":\"ADA\"}", exchange.getMessage().getBody(String.class));
        assertEquals("application/json; charset=UTF-8", exchange.getMessage().getHeader(Exchange.CONTENT_TYPE));
    }

    @Test
    void unmarshalReturnsBodyAndReplacesOutputHeaders() {
        Exchange exchange = template.request("direct:unmarshal", e -> {
            e.getMessage().setBody("{\"name\": \"ada\"}");
            // This header is left over from an earlier transform, and unmarshal must drop it.
            e.getMessage().setHeader("belvotro.output.property.stale", "left by an earlier transform");
        });

        assertEquals("{\"name\":\"ADA\"}", exchange.getMessage().getBody());
        assertEquals("application/json", exchange.getMessage().getHeader("belvotro.output.mime"));
        // The charset parameter of the output type lands under belvotro.output.property.charset.
        assertEquals("UTF-8", exchange.getMessage().getHeader("belvotro.output.property.charset"));
        assertNull(exchange.getMessage().getHeader("belvotro.output.property.stale"));
    }
}
