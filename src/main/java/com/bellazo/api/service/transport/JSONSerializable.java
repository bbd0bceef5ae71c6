/*
 * Declares one method, fromJSON, which takes no argument and returns a JSONSerializable.
 */
package com.bellazo.api.service.transport;

public interface JSONSerializable {
  JSONSerializable fromJSON();
}
