/*
 * Runs the belvotro endpoint in a new DefaultCamelContext for each test. A direct:order route
 * loads order.dm from the classpath. The tests check the transformed body and its Content-Type,
 * the rule that exactly one script source is given, the inputMime and outputMime options, and that
 * an uncached file script is read again for each exchange. A last test stops and restarts the
 * component. Routes are added before the context starts, and the template is made after it.
 */
package com.belvotro.camel.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ResolveEndpointFailedException;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvoTroComponentTest {

    /**
     * The two prices, 2 and 3, give the total 5 that the order route's output is expected to
     * carry.
     */
    private static final String ORDER = "{\"id\": 7, \"items\": [{\"price\": 2}, {\"price\": 3}]}";

    private final CamelContext context = new DefaultCamelContext();

    private ProducerTemplate template;

    @BeforeEach
    void start() throws Exception {
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:order").to("belvotro:order?scriptResource=classpath:order.dm");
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
    void transformsJsonBodyWithClasspathScript() {
        Exchange exchange = template.request("direct:order", e -> e.getMessage().setBody(ORDER));

        assertEquals("{\"id\":7,\"total\":5}", exchange.getMessage().getBody());
        assertEquals("application/json; charset=UTF-8", exchange.getMessage().getHeader(Exchange.CONTENT_TYPE));
    }

    @Test
    void refusesNeitherOrBothScriptOptions() {
        // Endpoint resolution fails when neither script nor scriptResource is set, and fails again
        // when both are set.
        assertThrows(ResolveEndpointFailedException.class, () -> context.getEndpoint("belvotro:none"));
        assertThrows(ResolveEndpointFailedException.class,
                () -> context.getEndpoint("belvotro:both?script=id&scriptResource=classpath:order.dm"));
    }

    @Test
    void mimeOptionsDecideHowInputIsReadAndOutputTyped() {
        // RAW() keeps the JSONata text verbatim in the URI, and $ is the whole input; read as
        // text/plain, the input is the string abc, so the JSON output is the quoted string "ABC".
        String upper = "belvotro:upper?script=RAW($uppercase($))";

        assertEquals("\"ABC\"", template.requestBody(upper + "&inputMime=text/plain", "abc"));
        // The same result comes back when the input type is taken from the Content-Type header
        // instead of the inputMime option.
        assertEquals("\"ABC\"", template.requestBodyAndHeader(upper, "abc", Exchange.CONTENT_TYPE, "text/plain"));

        // outputMime replaces whatever type the script names, and because it has no parameters the
        // header is the bare text/plain.
        Exchange exchange = template.request("belvotro:typed?scriptResource=classpath:order.dm&outputMime=text/plain",
                e -> e.getMessage().setBody(ORDER));
        assertEquals("text/plain", exchange.getMessage().getHeader(Exchange.CONTENT_TYPE));
    }

    @Test
    void uncachedFileScriptIsReadAgainPerExchange(@TempDir Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("script.dm"), "id");
        String uri = "belvotro:file?cacheScript=false&scriptResource=file:" + script;

        assertEquals("7", template.requestBody(uri, ORDER));
        // With cacheScript=false the edited script, id + 1, is read for the next exchange, so 8
        // comes back instead of 7.
        Files.writeString(script, "id + 1");
        assertEquals("8", template.requestBody(uri, ORDER));
    }

    @Test
    void restartedComponentStillTransforms() {
        // One exchange runs first, so the component has already done work before it is stopped and
        // started again.
        template.requestBody("direct:order", ORDER);
        context.getComponent("belvotro").stop();
        context.getComponent("belvotro").start();

        assertEquals("{\"id\":7,\"total\":5}", template.requestBody("direct:order", ORDER));
    }
}
