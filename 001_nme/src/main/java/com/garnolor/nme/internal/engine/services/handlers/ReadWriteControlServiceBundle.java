/*
 * Registers two non-data services in the 'Special services' group that read and change the
 * engine's read/write mode at runtime. createServices looks the engine up from the config context
 * and hands the same instance to both services, so a switch made through one is what the other
 * reports. The switch service parses the requested mode, asks the engine's mode switcher to change
 * to it and writes a result/message pair. The read service only writes the current mode, and each
 * service declares its own request and response schema.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/** Service bundle for runtime switching of read/write mode */
public class ReadWriteControlServiceBundle implements INmeServiceCreator {

  @Override
  public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
    // One engine lookup is shared by both services, so both act on the same mode switcher.
    INmeEngine engine = ctx.getComponentService(INmeEngine.class);
    Collection<INmeService> ret = new ArrayList<>();
    ret.add(new ReadWriteControlImpl(engine));
    ret.add(new GetReadWriteModeImpl(engine));
    return ret;
  }

  /** Service implementation of service to change Read/Write mode during runtime. */
  public class ReadWriteControlImpl implements INmeService {
    private final INmeEngine engine;

    public ReadWriteControlImpl(INmeEngine engine) {
      this.engine = engine;
    }

    @Override
    public String getName() {
      return "switchReadWriteMode";
    }

    @Override
    public String getGroup() {
      return "Special services";
    }

    @Override
    public boolean isDataService() {
      return false;
    }

    @Override
    public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) {
      // The targetMode element is required. Its text is upper-cased before the enum lookup, so
      // lower- or mixed-case input matches the constant names. A text matching no constant makes
      // valueOf throw before the try block, so that case does not produce an ERROR response.
      Element el = XmlDomUtil.getSingleChild(input, "targetMode", true);
      INmeReadWriteModeSwitcher.ReadWriteMode targetMode = INmeReadWriteModeSwitcher.ReadWriteMode.valueOf(XmlDomUtil.getTextFromChilds(el).toUpperCase());
      // Exceptions from the switch are captured rather than propagated, so a refused switch is
      // reported to the client in the response body.
      Exception switchException = null;
      try {
        engine.getReadWriteModeSwitcher().switchReadWriteMode(targetMode);
      }  catch (Exception e) {
        switchException = e;
      }
    
      // On success the message is the mode read back from the switcher after the switch, not the
      // requested value echoed.
      if (switchException == null) {
        el = XmlDomUtil.appendNewElement(response, "result");
        XmlDomUtil.appendText(el, "OK");
        el = XmlDomUtil.appendNewElement(response, "message");
        XmlDomUtil.appendText(el, engine.getReadWriteModeSwitcher().getReadWriteMode().toString());
      } else {
        // On failure the response carries ERROR plus the exception's own message text.
        el = XmlDomUtil.appendNewElement(response, "result");
        XmlDomUtil.appendText(el, "ERROR");
        el = XmlDomUtil.appendNewElement(response, "message");
        XmlDomUtil.appendText(el, switchException.getMessage());
      }
    }

    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      // targetMode is declared required exactly once, matching the required lookup in execute.
      XmlSchemaSequence sequence = new XmlSchemaSequence();
      schemaType.setParticle(sequence);
      sequence.getItems().add(WsdlBuilder.createSchemaElement("targetMode", Constants.XSD_STRING, 1, 1));
      sequence.getItems().add(WsdlBuilder.createSchemaElement("switchMode", Constants.XSD_STRING, 0, 1));
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      // result is always written; message is declared optional with min occurrence 0.
      XmlSchemaSequence sequence = new XmlSchemaSequence();
      schemaType.setParticle(sequence);
      sequence.getItems().add(WsdlBuilder.createSchemaElement("result", Constants.XSD_STRING, 1, 1));
      sequence.getItems().add(WsdlBuilder.createSchemaElement("message", Constants.XSD_STRING, 0, 1));
    }
  }

  /** Service implementation of service to read current Read/Write mode. */
  public class GetReadWriteModeImpl implements INmeService {
    private final INmeEngine engine;

    public GetReadWriteModeImpl(INmeEngine engine) {
      this.engine = engine;
    }

    @Override
    public String getName() {
      return "getReadWriteMode";
    }

    @Override
    public String getGroup() {
      return "Special services";
    }

    @Override
    public boolean isDataService() {
      return false;
    }

    @Override
    public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) {
      Element el = XmlDomUtil.appendNewElement(response, "readWriteMode");
      XmlDomUtil.appendText(el, engine.getReadWriteModeSwitcher().getReadWriteMode().toString());
    
    }

    /**
     * No request elements are declared, since execute reads nothing from the input.
     */
    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      // empty
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
      // Declares exactly the one element execute writes.
      XmlSchemaSequence sequence = new XmlSchemaSequence();
      schemaType.setParticle(sequence);
      sequence.getItems().add(WsdlBuilder.createSchemaElement("readWriteMode", Constants.XSD_STRING, 1, 1));
    }
  }

}
