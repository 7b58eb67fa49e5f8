/*
 * Starts the Spring Boot application over the service, controller, messaging and conftool packages
 * with JMS enabled, and supplies an embedded message broker bean on the configured port. After
 * startup the main thread keeps reading console input until "q" is typed.
 */
package cz.ralsato.sfindapi;

import java.util.Scanner;

import org.apache.activemq.broker.BrokerService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.util.SocketUtils;

@SpringBootApplication(scanBasePackages = {"cz.ralsato.service", "cz.ralsato.controller", "cz.ralsato.sfindapi", "cz.ralsato.messaging", "cz.ralsato.conftool.device", "cz.ralsato.conftool", "cz.ralsato.conftool.device"})
@EnableJms
public class SfindapiApplication {

    // Filled from the broker.port property and used as the broker's TCP port.
    @Value("${broker.port}")
    private int brokerPort;

    public static void main(String[] args) {
        SpringApplication.run(SfindapiApplication.class, args);

        Scanner sc = new Scanner(System.in); //System.in is a standard input stream
        // Echoes each typed line; "q" ends the process with exit status 1.
        while (true) {
            final String input = sc.nextLine();
            System.out.println(input);
            if (input.equals("q"))
                System.exit(1);
        }
    }

    @Bean
    public BrokerService broker() throws Exception {
        final BrokerService broker = new BrokerService();
        broker.setUseJmx(true);
        SocketUtils.findAvailableTcpPort();
        broker.addConnector("tcp://localhost:" + this.brokerPort);
        // Messages live only in memory and are lost when the process stops.
        broker.setPersistent(false);
        return broker;
    }
}
