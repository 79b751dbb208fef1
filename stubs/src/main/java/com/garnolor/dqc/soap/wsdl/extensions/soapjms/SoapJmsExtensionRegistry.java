// Stand-in for the host's SoapJmsExtensionRegistry: registers the SOAP/JMS binding extension
// elements with a wsdl4j extension registry (their classes, and how each is written to and read
// from a WSDL document), so that they can be created, written and parsed on a binding.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

import java.io.PrintWriter;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public final class SoapJmsExtensionRegistry {

    private SoapJmsExtensionRegistry() {
    }

    public static void registerTypes(ExtensionRegistry registry) {
        register(registry, SoapJmsConstants.Q_ELEM_JNDI_URL, JndiUrl.class);
        register(registry, SoapJmsConstants.Q_ELEM_JNDI_INITIAL_CONTEXT_FACTORY, JndiInitialContextFactory.class);
        register(registry, SoapJmsConstants.Q_ELEM_JNDI_CONTEXT_PARAMETER, JndiContextParameter.class);
        register(registry, SoapJmsConstants.Q_ELEM_JNDI_CONNECTION_FACTORY_NAME, JndiConnectionFactoryName.class);
        register(registry, SoapJmsConstants.Q_ELEM_REPLY_TO_NAME, ReplyToName.class);
    }

    private static void register(ExtensionRegistry registry, QName type, Class<? extends SoapJmsValueElement> cls) {
        registry.mapExtensionTypes(Binding.class, type, cls);
        registry.registerSerializer(Binding.class, type, SERIALIZER);
        registry.registerDeserializer(Binding.class, type, DESERIALIZER);
    }

    private static final ExtensionSerializer SERIALIZER = new ExtensionSerializer() {
        @Override
        public void marshall(@SuppressWarnings("rawtypes") Class parentType, QName elementType, ExtensibilityElement extension,
                PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {
            SoapJmsValueElement el = (SoapJmsValueElement) extension;
            String prefix = def.getPrefix(elementType.getNamespaceURI());
            String tag = (prefix == null || prefix.isEmpty() ? "" : prefix + ":") + elementType.getLocalPart();
            pw.print("    <" + tag);
            if (prefix == null) {
                pw.print(" xmlns=\"" + escape(elementType.getNamespaceURI()) + "\"");
            }
            if (el instanceof JndiContextParameter && ((JndiContextParameter) el).getName() != null) {
                pw.print(" name=\"" + escape(((JndiContextParameter) el).getName()) + "\"");
            }
            pw.println(">" + escape(el.getValue() == null ? "" : el.getValue()) + "</" + tag + ">");
        }
    };

    private static final ExtensionDeserializer DESERIALIZER = new ExtensionDeserializer() {
        @Override
        public ExtensibilityElement unmarshall(@SuppressWarnings("rawtypes") Class parentType, QName elementType, Element el,
                Definition def, ExtensionRegistry extReg) throws WSDLException {
            SoapJmsValueElement ext = (SoapJmsValueElement) extReg.createExtension(parentType, elementType);
            ext.setValue(el.getTextContent());
            if (ext instanceof JndiContextParameter && el.hasAttribute("name")) {
                ((JndiContextParameter) ext).setName(el.getAttribute("name"));
            }
            return ext;
        }
    };

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
