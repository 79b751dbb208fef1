/*
 * Declares the two Nme operator constants, AND and OR.
 */
package com.garnolor.nme.dqc.steps.remote.to;

/**
 * Nme operators.
 */
public enum OperatorType {
    AND, OR;
}
