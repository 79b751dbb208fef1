// Stand-in for the host's JmsOutputParam: a configured JMS message property (name, type, value
// as text) set on every outgoing message.
package com.garnolor.dqc.jms;

public class JmsOutputParam {

    /** Property types */
    public enum Type {
        STRING, INT, LONG, BOOLEAN
    }

    private String name;
    private Type type = Type.STRING;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
