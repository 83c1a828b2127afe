/*
 * Uses belvotro both as an expression that replaces the body and as a filter predicate. It checks
 * that a blank expression is refused when it is created, and that a predicate whose result is not
 * boolean fails when matched.
 */
package com.belvotro.camel.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.camel.CamelContext;
import org.apache.camel.Predicate;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BelvoTroLanguageTest {

    private final CamelContext context = new DefaultCamelContext();

    private ProducerTemplate template;

    @BeforeEach
    void start() throws Exception {
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:expression").setBody().language("belvotro", "{\"total\": $sum(items.price)}");
                // Exchanges that pass the filter get the body large; the others leave the route
                // with their body unchanged.
                from("direct:predicate").filter().language("belvotro", "total > 10").setBody(constant("large"));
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
    void expressionSetsTransformedBody() {
        // The prices 2 and 3 sum to 5, and the result is written as compact JSON.
        assertEquals("{\"total\":5}", template.requestBody("direct:expression", "{\"items\": [{\"price\": 2}, {\"price\": 3}]}"));
    }

    @Test
    void predicateFiltersOnTransformResult() {
        assertEquals("large", template.requestBody("direct:predicate", "{\"total\": 12}"));
        // The unmatched body comes back exactly as sent, spaces kept, because nothing writes it
        // out again.
        assertEquals("{\"total\": 3}", template.requestBody("direct:predicate", "{\"total\": 3}"));
    }

    @Test
    void refusesBlankExpressionAndNonBooleanPredicateResult() {
        assertThrows(IllegalArgumentException.class, () -> context.resolveLanguage("belvotro").createExpression(" "));

        // total evaluates to the number 12, not a boolean, so matches throws
        // IllegalStateException.
        Predicate predicate = context.resolveLanguage("belvotro").createPredicate("total");
        DefaultExchange exchange = new DefaultExchange(context);
        exchange.getMessage().setBody("{\"total\": 12}");
        assertThrows(IllegalStateException.class, () -> predicate.matches(exchange));
    }
}
