/*
 * Kinds of record change an event reports, with NONE alongside insert, update and delete.
 */
package com.garnolor.nme.core.events;

public enum NmeEventType {
  INSERT,
  UPDATE,
  DELETE,
  NONE
}
