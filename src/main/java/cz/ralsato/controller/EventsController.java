/*
 * Lets clients poll the "events" JMS queue over HTTP, one message per request.
 */
package cz.ralsato.controller;

import cz.ralsato.messaging.EventMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EventsController {

    @Autowired
    private JmsTemplate jmsTemplate;

    @GetMapping("/api/events")
    // ked pride nova sprava na queue, jms posle status sprave
    public ResponseEntity<EventMessage> publishEvent() {
        // Takes one message off the queue, waiting up to the template's receive timeout. If none
        // arrives, the body is null but the status stays 200. The converted payload must be an
        // EventMessage.
        EventMessage m = (EventMessage) jmsTemplate.receiveAndConvert("events");
        return new ResponseEntity<EventMessage>(m, HttpStatus.OK);
    }
}
