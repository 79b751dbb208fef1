/*
 * Defines four resource kinds; declaration order fixes each constant's ordinal.
 */
package com.garnolor.nme.shared;

/**
 * Resource type.
 */
public enum MdmEntityType {
    INSTANCE,
    MASTER,
    DATASET,
    MATCH_PROPOSAL,
}
