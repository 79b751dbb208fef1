// Stand-in for the host's Severity: the severity of a plan validation message.
package com.garnolor.dqc.model.messages;

public enum Severity {
    INFO,
    WARNING,
    SOFT_ERROR,
    ERROR
}
