/*
 * Spring Boot entry point whose component, JPA entity and repository scanning all cover
 * com.veldevel.ocp rather than just this package; methods marked @Scheduled run because scheduling
 * is enabled here.
 */
package com.veldevel.ocp.diagnosis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the diagnosis module with the platform packages under com.veldevel.ocp.
 */
@EnableScheduling
@EntityScan("com.veldevel.ocp")
@EnableJpaRepositories("com.veldevel.ocp")
@SpringBootApplication(scanBasePackages = "com.veldevel.ocp")
public class DiagnosisApplication {

    /**
     * Boots the Spring context with the command-line arguments; the scan settings on the class
     * decide which beans and repositories load.
     */
    public static void main(String[] args) {
        SpringApplication.run(DiagnosisApplication.class, args);
    }
}
