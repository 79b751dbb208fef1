/*
 * Reads an optional paging range (offset and count) from a SOAP request element and declares the
 * matching XML schema type. A null element keeps the defaults: offset 0 and count equal to the
 * configured maximum. When the element is given, both children must be present and parse as longs,
 * and count may not exceed the maximum.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/** Parser of xml range expression in soap messages. */
public class RangeExpression {
  
  /**
   * Read once per instance from the runtime parameter; it serves both as the default count and as
   * the upper bound checked in the constructor.
   */
  private final int maxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();
  
  private long offset = 0;
  private int count = maxCount;
  
  public RangeExpression(Element el) throws NmeClientErrorException {
    if(el == null) return;
    offset = readLong(el, "offset");
    // The parsed long is narrowed to int before the limit check below.
    count = (int)readLong(el, "count");
    // For example, with a maximum of 100 a requested count of 250 is rejected with a client error,
    // while any count up to 100 is kept.
    if(count > maxCount) {
      throw new NmeClientErrorException("Value of count \"{0}\" is too large, maximum is {1}.", Integer.toString(count), maxCount);
    }
  }

  private long readLong(Element parent, String elName) throws NmeClientErrorException {
    Element el = XmlDomUtil.getSingleChild(parent, elName, false);
    // A missing offset or count child is a client error, so a present range element must always
    // carry both.
    if(el == null) 
      throw new NmeClientErrorException("Missing {0} element in range specification.", elName);
    String txt = XmlDomUtil.getTextFromChilds(el);
    try { return Long.parseLong(txt); }
    catch(Throwable t) {
      // Any parse failure is reported as a client error quoting the raw text and the element name.
      throw new NmeClientErrorException("Value \"{0}\" of range {1} attribute is not a valid integer.", txt, elName);
    }
  }
  
  public long getOffset() {
    return offset;
  }
  public int getCount() {
    return count;
  }
  
  /**
   * Both elements are declared with min and max occurrence 1, matching the constructor, which
   * rejects a range lacking either child.
   */
  public static XmlSchemaComplexType createSchemaType(XmlSchema schema) {
    XmlSchemaSequence rangeSeq = new XmlSchemaSequence();
    XmlSchemaComplexType rangeType = WsdlBuilder.createSchemaComplexType(schema, "RangeType", rangeSeq);
    rangeSeq.getItems().add(WsdlBuilder.createSchemaElement("offset", Constants.XSD_LONG, 1, 1));
    rangeSeq.getItems().add(WsdlBuilder.createSchemaElement("count", Constants.XSD_LONG, 1, 1));
    return rangeType;
  }
}
