/*
 * Starts the Spring Boot application, which turns on component scanning and auto-configuration
 * from the com.ixvetro package.
 */
package com.ixvetro;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MeltenixChannelApplication {

    public static void main(String[] args) {
        SpringApplication.run(MeltenixChannelApplication.class, args);
    }

}
