// Stand-in for the host's base of the SOAP/JMS WSDL extension elements: a wsdl4j extensibility
// element holding one text value.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

public abstract class SoapJmsValueElement implements ExtensibilityElement {

    private QName elementType;
    private Boolean required;
    private String value;

    protected SoapJmsValueElement(QName elementType) {
        this.elementType = elementType;
    }

    @Override
    public void setElementType(QName elementType) {
        this.elementType = elementType;
    }

    @Override
    public QName getElementType() {
        return elementType;
    }

    @Override
    public void setRequired(Boolean required) {
        this.required = required;
    }

    @Override
    public Boolean getRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
