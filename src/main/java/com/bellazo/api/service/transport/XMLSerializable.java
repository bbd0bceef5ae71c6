/*
 * Declares one method, fromXML, which takes no argument and returns an XMLSerializable.
 */
package com.bellazo.api.service.transport;

public interface XMLSerializable {
  XMLSerializable fromXML();
}
