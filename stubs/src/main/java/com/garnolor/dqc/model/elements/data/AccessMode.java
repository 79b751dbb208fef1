// Stand-in for the host's AccessMode: how a step reaches a column of a record format.
package com.garnolor.dqc.model.elements.data;

/**
 * Access to a column: read, write or both.
 */
public enum AccessMode {
    READ,
    WRITE,
    RW
}
