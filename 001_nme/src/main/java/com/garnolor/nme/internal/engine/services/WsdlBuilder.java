/*
 * Builds a WSDL 1.1 document, returned as a DOM element, that describes one SOAP service with a
 * document/literal binding and one operation for each registered IServiceInfo. Callers register
 * services with addOperation and then call createWsdl. createWsdl creates the definition, a single
 * portType, binding and port, and one shared fault message. For each service it then builds an XML
 * Schema in nsUri whose request and response complex types are filled by the service, and adds a
 * matching operation. A separate error schema defines the element that the shared fault message
 * points at, and the public static helpers build schema elements, attributes and types.
 */
package com.garnolor.nme.internal.engine.services;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.SoapJmsExtensionRegistry;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.services.IServiceInfo;
import com.garnolor.nme.internal.engine.services.endpoints.UrlEndec;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WsdlBuilder {
  /**
   * Namespace of the error schema, of the fault part's element and of the "err" prefix.
   */
  private static final String NS_SOAP_ERROR = "http://www.vendor.example/ws/error";
  /**
   * Target namespace of the definition; the portType, the binding and every message are qualified
   * with it, while request and response elements and types live in nsUri.
   */
  protected static final String WSDL_TNS_URI = "http://www.vendor.example/ws/wsdl";
  protected static final String SOAP_NS_URI = "http://schemas.xmlsoap.org/wsdl/soap/";
  private static final String SOAP_TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/http";
  /**
   * Every registered service's schema and elements use this same namespace; there is no
   * per-service namespace.
   */
  private String nsUri;
  protected String serviceName;
  /**
   * Filled by addOperation and read only by createWsdl; the order of addition gives the order of
   * schemas and operations.
   */
  private List<IServiceInfo> services = new ArrayList<IServiceInfo>();

  public WsdlBuilder(String serviceName, String nsUri) {
    this.serviceName = serviceName;
    this.nsUri = nsUri;
  }

  /**
   * Only records the service; nothing is built until createWsdl runs, and the same service added
   * twice is not filtered out.
   */
  public void addOperation(IServiceInfo service) {
    services.add(service);
  }

  /**
   * serviceUri becomes the soap:address location of the single port; any Throwable raised while
   * building, Errors included, is rethrown wrapped in NmeException.
   */
  public Element createWsdl(String serviceUri) throws NmeException {
    try {
      WSDLFactory wsdlFactory = WSDLFactory.newInstance();

      // Create WSDL Definition
      ExtensionRegistry extensionRegistry = wsdlFactory.newPopulatedExtensionRegistry();
      // SOAP/JMS extension types go into the registry before the definition is created, because
      // createDefinition attaches this registry to it.
      SoapJmsExtensionRegistry.registerTypes(extensionRegistry);
      Definition definition = createDefinition(wsdlFactory, extensionRegistry);

      // Initialize Schema
      XmlSchemaCollection schemaCol = new XmlSchemaCollection();
      // The one prefix map is shared by the collection, every service schema and the error schema,
      // so all of them write XSD types with the xsd prefix.
      NamespaceMap nsMap = new NamespaceMap();
      nsMap.add("xsd", Constants.URI_2001_SCHEMA_XSD);
      schemaCol.setNamespaceContext(nsMap);
      // Types is filled with one schema per service plus the error schema, and is only set on the
      // definition after the loop.
      Types types = definition.createTypes();

      // Create <portType>, <binding> & <port> elements
      PortType portType = createWsdlPortType(definition);
      // Binding and port start without operations; addWsdlOperation fills them per service, and
      // they are linked to the portType and binding only after the loop.
      Binding binding = createWsdlBinding(definition, extensionRegistry);
      Port port = createWsdlPort(definition, extensionRegistry, serviceUri);
      // Created once and already added to the definition here, so every operation refers to the
      // same fault message.
      Message faultMessage = createSoapFaultMessage(definition);

      // Create all services
      for (IServiceInfo service : services) {
        // Add supplied namespace to WSDL
        String prefix = "svc";
        // Picks the first free prefix: the first service gets "svc"; if "svc" and "svc1" are
        // already declared, i stops at 2 and the prefix becomes "svc2". Each prefix is bound to
        // the same nsUri.
        if (definition.getNamespaces().containsKey(prefix)) {
          int i = 1;
          while (definition.getNamespaces().containsKey(prefix + i)) {
            i++;
          }
          prefix += i;
        }

        definition.addNamespace(prefix, nsUri);

        // Init XsdSchema
        XmlSchema xmlSchema = new XmlSchema(nsUri, schemaCol);
        xmlSchema.setElementFormDefault(new XmlSchemaForm("qualified"));

        // XML schema buildup
        xmlSchema.setNamespaceContext(nsMap);

        String inputName = service.getName();
        String outputName = service.getName() + "Response";
        // For a service named getOrder the elements are getOrder and getOrderResponse, and the
        // type names are the capitalized element names with "Type" appended.
        String inputTypeName = StringUtil.capitalize(inputName) + "Type";
        String outputTypeName = StringUtil.capitalize(outputName) + "Type";

        // Create input/output type
        XmlSchemaComplexType inputType = createSchemaComplexType(xmlSchema, inputTypeName, null);
        XmlSchemaComplexType outputType = createSchemaComplexType(xmlSchema, outputTypeName, null);

        // Create Request/Response Schema
        service.createRequestSchema(xmlSchema, inputType);
        service.createResponseSchema(xmlSchema, outputType);

        // Create Schema elements (input/output)
        xmlSchema.getItems().add(createSchemaElement(inputName, inputType.getQName(), 1, 1));
        xmlSchema.getItems().add(createSchemaElement(outputName, outputType.getQName(), 1, 1));

        // Create WSDL portType, binding, descriptors, fault, etc
        addWsdlOperation(
            definition,
            extensionRegistry,
            portType,
            binding,
            new QName(nsUri, inputName),
            new QName(nsUri, outputName),
            faultMessage);

        // Add to types section
        Schema wsdlSchema =
            (Schema)
                extensionRegistry.createExtension(
                    Types.class, new QName(Constants.URI_2001_SCHEMA_XSD, "schema"));
        types.addExtensibilityElement(wsdlSchema);
        // The schema is turned into DOM only after the service added its content, so the request
        // and response structures appear in the WSDL.
        wsdlSchema.setElement(xmlSchema.getSchemaDocument().getDocumentElement());
      }

      // Add error schema to WSDL types
      Schema wsdlSchema =
          (Schema)
              extensionRegistry.createExtension(
                  Types.class, new QName(Constants.URI_2001_SCHEMA_XSD, "schema"));
      types.addExtensibilityElement(wsdlSchema);

      // Create error schema
      XmlSchema errorSchema = createSoapFaultSchema(schemaCol, nsMap);
      wsdlSchema.setElement(errorSchema.getSchemaDocument().getDocumentElement());

      // Create WSDL Service and other elements
      Service service = createWsdlService(definition);

      // Links are set only after every operation has been added to the portType and binding.
      binding.setPortType(portType);

      // Add ports to Service
      port.setBinding(binding);
      service.addPort(port);

      // Add to Definition
      definition.setTypes(types);
      definition.addPortType(portType);
      definition.addBinding(binding);
      definition.addService(service);

      // Serializes the definition into a DOM Document whose root element is returned.
      WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
      Document document = wsdlWriter.getDocument(definition);

      return document.getDocumentElement();
    } catch (Throwable e) {
      throw new NmeException("Cannot create WSDL document:" + e.toString(), e);
    }
  }

  /**
   * Declares the fixed prefixes tns, xsd, soap and err, sets the target namespace and attaches the
   * registry that the later extension elements come from.
   */
  protected Definition createDefinition(WSDLFactory wsdlFactory, ExtensionRegistry extensionRegistry) {
    // Prepare the definition
    Definition definition = wsdlFactory.newDefinition();
    definition.setTargetNamespace(WSDL_TNS_URI);
    definition.addNamespace("tns", WSDL_TNS_URI);
    definition.addNamespace("xsd", Constants.URI_2001_SCHEMA_XSD);
    definition.addNamespace("soap", SOAP_NS_URI);
    definition.addNamespace("err", NS_SOAP_ERROR);
    definition.setExtensionRegistry(extensionRegistry);
    return definition;
  }

  protected PortType createWsdlPortType(Definition definition) {
    PortType portType = definition.createPortType();
    // The portType is named "I" followed by the capitalized service name.
    portType.setQName(new QName(WSDL_TNS_URI, "I" + StringUtil.capitalize(serviceName)));
    portType.setUndefined(false);
    return portType;
  }

  protected Binding createWsdlBinding(Definition definition, ExtensionRegistry extensionRegistry)
      throws WSDLException {
    Binding binding = definition.createBinding();
    // Capitalization is applied to the whole concatenated string.
    binding.setQName(new QName(WSDL_TNS_URI, StringUtil.capitalize(serviceName + "SoapBinding")));
    binding.setUndefined(false);
    SOAPBinding soapBinding =
        (SOAPBinding)
            extensionRegistry.createExtension(
                Binding.class, new QName(SOAP_NS_URI, "binding"));
    // Document style over SOAP HTTP transport; each binding operation repeats the document style.
    soapBinding.setStyle("document");
    soapBinding.setTransportURI(SOAP_TRANSPORT_URI);
    binding.addExtensibilityElement(soapBinding);
    return binding;
  }

  protected Port createWsdlPort(
      Definition definition, ExtensionRegistry extensionRegistry, String serviceUri)
      throws WSDLException {
    Port port = definition.createPort();
    // The port name is the capitalized service name plus "Port".
    port.setName(StringUtil.capitalize(serviceName) + "Port");

    SOAPAddress soapAddress =
        (SOAPAddress)
            extensionRegistry.createExtension(
                Port.class, new QName(SOAP_NS_URI, "address"));
    soapAddress.setLocationURI(serviceUri);

    port.addExtensibilityElement(soapAddress);
    return port;
  }

  protected Service createWsdlService(Definition definition) {
    Service svc = definition.createService();
    // Unlike the portType and binding, the service QName has no namespace URI.
    svc.setQName(new QName(StringUtil.capitalize(serviceName)));
    return svc;
  }

  /**
   * Wires one operation into both the portType and the binding, creating and registering its
   * request and response messages. The input element's local part serves as operation name, input
   * name, binding operation name and soapAction source, and the output element's local part names
   * the output.
   */
  protected void addWsdlOperation(
      Definition definition,
      ExtensionRegistry extensionRegistry,
      PortType portType,
      Binding binding,
      QName inputElem,
      QName outputElem,
      Message faultMessage)
      throws WSDLException {
    // Messages are named after the element local parts in WSDL_TNS_URI and are added to the
    // definition before the operation refers to them.
    Message requestMessage = createMessage(definition, inputElem);
    Message responseMessage = createMessage(definition, outputElem);

    definition.addMessage(requestMessage);
    definition.addMessage(responseMessage);

    // WSDL <portType> Operation
    Operation operation = definition.createOperation();
    operation.setName(inputElem.getLocalPart());

    Input input = definition.createInput();
    input.setName(inputElem.getLocalPart());
    input.setMessage(requestMessage);
    operation.setInput(input);

    Output output = definition.createOutput();
    output.setName(outputElem.getLocalPart());
    output.setMessage(responseMessage);
    operation.setOutput(output);

    // The fault name comes from the shared message ("FaultMessage"), so the portType fault,
    // binding fault and soap:fault of every operation all carry that one name.
    String faultName = faultMessage.getQName().getLocalPart();
    Fault fault = definition.createFault();
    fault.setName(faultName);
    fault.setMessage(faultMessage);
    operation.addFault(fault);

    operation.setUndefined(false);
    portType.addOperation(operation);

    // Binding Input
    BindingInput bindingInput = definition.createBindingInput();
    bindingInput.setName(inputElem.getLocalPart());

    // Soap body on binding input
    SOAPBody inputBody =
        (SOAPBody)
            extensionRegistry.createExtension(
                BindingInput.class, new QName(SOAP_NS_URI, "body"));
    // Literal use matches the document style, so message parts are sent as the schema elements
    // themselves.
    inputBody.setUse("literal");
    bindingInput.addExtensibilityElement(inputBody);

    // Binding Output
    BindingOutput bindingOutput = definition.createBindingOutput();
    bindingOutput.setName(outputElem.getLocalPart());
    SOAPBody outputBody =
        (SOAPBody)
            extensionRegistry.createExtension(
                BindingInput.class, new QName(SOAP_NS_URI, "body"));
    outputBody.setUse("literal");
    bindingOutput.addExtensibilityElement(outputBody);

    // Binding Fault
    BindingFault bindingFault = definition.createBindingFault();
    bindingFault.setName(faultName);
    SOAPFault soapFault =
        (SOAPFault)
            extensionRegistry.createExtension(
                BindingFault.class, new QName(SOAP_NS_URI, "fault"));
    soapFault.setUse("literal");
    soapFault.setName(faultName);
    bindingFault.addExtensibilityElement(soapFault);

    // Binding Operation
    SOAPOperation soapOperation =
        (SOAPOperation)
            extensionRegistry.createExtension(
                BindingOperation.class, new QName(SOAP_NS_URI, "operation"));
    // The soapAction is the operation name passed through UrlEndec.encodeSilently.
    String soapAction = UrlEndec.encodeSilently(inputElem.getLocalPart());
    soapOperation.setSoapActionURI(soapAction);
    soapOperation.setStyle("document");

    BindingOperation bindingOperation = definition.createBindingOperation();
    bindingOperation.setName(inputElem.getLocalPart());
    bindingOperation.setBindingInput(bindingInput);
    bindingOperation.setBindingOutput(bindingOutput);
    bindingOperation.addBindingFault(bindingFault);
    bindingOperation.addExtensibilityElement(soapOperation);
    binding.addBindingOperation(bindingOperation);
  }

  /**
   * Each message has a single part named "params" that refers to the given element; the message
   * QName uses WSDL_TNS_URI even though the element lives in nsUri.
   */
  private Message createMessage(Definition definition, QName elemName) {
    Part part = definition.createPart();
    part.setName("params");
    part.setElementName(elemName);

    Message message = definition.createMessage();
    message.setQName(new QName(WSDL_TNS_URI, elemName.getLocalPart()));
    message.addPart(part);
    message.setUndefined(false);

    return message;
  }

  /**
   * Unlike createMessage, this registers the message in the definition itself, so createWsdl must
   * call it only once per definition.
   */
  private Message createSoapFaultMessage(Definition definition) {
    Part part = definition.createPart();
    part.setName("fault");
    // Must match the "error" element that createSoapFaultSchema declares in NS_SOAP_ERROR.
    part.setElementName(new QName(NS_SOAP_ERROR, "error"));
    Message faultMessage = definition.createMessage();
    faultMessage.setQName(new QName(WSDL_TNS_URI, "FaultMessage"));
    faultMessage.addPart(part);
    faultMessage.setUndefined(false);
    definition.addMessage(faultMessage);
    return faultMessage;
  }

  /**
   * Defines ErrorType as a sequence of the string elements code, arguments and detailMessage, each
   * occurring exactly once, and a top-level "error" element of that type.
   */
  private XmlSchema createSoapFaultSchema(XmlSchemaCollection schemaCol, NamespaceMap nsMap) {
    XmlSchema errorSchema = new XmlSchema(NS_SOAP_ERROR, schemaCol);
    errorSchema.setElementFormDefault(new XmlSchemaForm("qualified"));
    errorSchema.setNamespaceContext(nsMap);

    XmlSchemaSequence errorSeq = new XmlSchemaSequence();
    // The sequence is attached to the type while still empty; the elements added below reach the
    // type through the same object.
    XmlSchemaComplexType errorType = createSchemaComplexType(errorSchema, "ErrorType", errorSeq);

    errorSeq.getItems().add(createSchemaElement("code", Constants.XSD_STRING, 1, 1));
    errorSeq.getItems().add(createSchemaElement("arguments", Constants.XSD_STRING, 1, 1));
    errorSeq.getItems().add(createSchemaElement("detailMessage", Constants.XSD_STRING, 1, 1));

    errorSchema.getItems().add(createSchemaElement("error", errorType.getQName(), 1, 1));
    return errorSchema;
  }

  // ** STATIC
  public static XmlSchemaAttribute createSchemaAttribute(
      String name, QName typeName, boolean required) {
    // Use is set only for required attributes; otherwise it is left at the library default.
    XmlSchemaAttribute attr = new XmlSchemaAttribute();
    attr.setName(name);
    attr.setSchemaTypeName(typeName);
    if (required) attr.setUse(new XmlSchemaUse("required"));
    return attr;
  }

  public static XmlSchemaElement createSchemaElement(
      String name, QName typeName, long minOccurs, long maxOccurs) {
    // Refers to a named type by QName, whereas the overload below attaches the type object itself.
    XmlSchemaElement elem = new XmlSchemaElement();
    elem.setName(name);
    elem.setSchemaTypeName(typeName);
    elem.setMinOccurs(minOccurs);
    elem.setMaxOccurs(maxOccurs);
    return elem;
  }

  public static XmlSchemaElement createSchemaElement(
      String name, XmlSchemaType schemaType, long minOccurs, long maxOccurs) {
    XmlSchemaElement elem = new XmlSchemaElement();
    elem.setName(name);
    elem.setType(schemaType);
    elem.setMinOccurs(minOccurs);
    elem.setMaxOccurs(maxOccurs);
    return elem;
  }

  public static XmlSchemaComplexType createSchemaComplexType(
      XmlSchema schema, String name, XmlSchemaParticle particle) {
    // Registers the type both in the item list, which is written out, and in the type map under
    // its QName.
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema);
    type.setName(checkTypeName(schema, name));
    type.setParticle(particle);
    schema.getItems().add(type);
    schema.getSchemaTypes().add(type.getQName(), type);
    return type;
  }

  /**
   * Builds a restriction of xsd:string with one enumeration facet per value, in list order; an
   * empty list yields a restriction with no facets, and duplicate values give duplicate facets.
   */
  public static XmlSchemaSimpleType createSchemaEnumType(
      XmlSchema schema, String name, List<String> values) {
    XmlSchemaSimpleType enumSchemaType = new XmlSchemaSimpleType(schema);
    enumSchemaType.setName(name);
    schema.getItems().add(enumSchemaType);
    schema.getSchemaTypes().add(enumSchemaType.getQName(), enumSchemaType);
    XmlSchemaSimpleTypeRestriction enumRestriction = new XmlSchemaSimpleTypeRestriction();
    enumRestriction.setBaseTypeName(Constants.XSD_STRING);
    enumSchemaType.setContent(enumRestriction);
    for (String v : values) {
      enumRestriction.getFacets().add(new XmlSchemaEnumerationFacet(v, false));
    }
    return enumSchemaType;
  }

  /**
   * Returns the name unchanged if the schema has no type of that name; otherwise it tries suffixes
   * from 0 upward. For example, if FooType and FooType0 exist, the result is FooType1.
   */
  private static String checkTypeName(XmlSchema schema, String name) {
    // XXX better type/element generator
    if (schema.getTypeByName(name) != null) {
      int i = 0;
      while (schema.getTypeByName(name + i) != null) i++;
      name = name + i;
    }
    return name;
  }
}
