package com.ixvetro;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * No test methods, so this class only declares a Spring Boot test context.
 */
@SpringBootTest
class MeltenixChannelApplicationTests {

}
