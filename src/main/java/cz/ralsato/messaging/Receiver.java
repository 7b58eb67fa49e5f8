/*
 * Spring component with no fields or methods; class scanning registers it as a bean.
 */
package cz.ralsato.messaging;

import org.springframework.stereotype.Component;

@Component
public class Receiver {

}
