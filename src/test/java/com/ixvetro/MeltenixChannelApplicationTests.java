/*
 * Starts the full Spring Boot context and passes if it loads without error.
 */
package com.ixvetro;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class MeltenixChannelApplicationTests {

    @Test
    void contextLoads() {
    }

}
