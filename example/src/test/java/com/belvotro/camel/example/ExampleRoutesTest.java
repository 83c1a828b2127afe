/*
 * Drops an order JSON file and a CSV file into the work input directories and runs camel-main
 * until two messages are done. It then checks the three files the routes write.
 */
package com.belvotro.camel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.main.Main;
import org.apache.camel.util.FileUtil;
import org.junit.jupiter.api.Test;

/**
 * Runs the example's own settings and routes in camel-main, as the README's start command does,
 * so the three parts are found by name.
 */
class ExampleRoutesTest {

    @Test
    void routesTransformDroppedFiles() throws Exception {
        // Clearing work first keeps output from an earlier run from passing the checks.
        FileUtil.removeDir(new File("work"));
        Files.createDirectories(Path.of("work/orders/in"));
        Files.createDirectories(Path.of("work/csv/in"));
        Files.writeString(Path.of("work/orders/in/order-1.json"),
                "{\"id\": 1, \"customer\": \"Ada\", \"items\": [{\"price\": 40, \"quantity\": 3}]}");
        Files.writeString(Path.of("work/csv/in/people.csv"), "name,city\nAda,London\n");

        Main main = new Main();
        // run() blocks until two messages, one for each dropped file, have gone through, and then
        // shuts down.
        main.configure().withDurationMaxMessages(2);
        main.run();

        // A price of 40 times a quantity of 3 gives the total 120.
        assertEquals("{\"order\":1,\"customer\":\"Ada\",\"total\":120}",
                Files.readString(Path.of("work/orders/out/order-1.json")));
        assertEquals("{\"order\":1,\"review\":\"large order\"}",
                Files.readString(Path.of("work/orders/large/order-1.json")));
        assertEquals("[{\"name\":\"Ada\",\"city\":\"London\"}]", Files.readString(Path.of("work/csv/out/people.json")));
    }
}
