/*
 * Filters records with an XML filter element whose child tests are combined by its operator
 * attribute, and or or, defaulting to and. An eq test compares one named column with a value
 * converted through the column's type; an exists test follows nested traversal elements from the
 * record and passes when any record is reached. Nested traversals may carry their own filter, so
 * filter, passesTest and traverse recurse into one another. A null root lets every record pass.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class XmlFilterExpression implements IFilterExpresion {

  /**
   * May be null, meaning no filtering.
   */
  private final Element root;

  private enum LogicOperator {
    AND, OR
  }

  public XmlFilterExpression(Element root) {
    this.root = root;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends INmeRecordBase> Collection<T> applyTo(Collection<T> recs) throws NmeException {
    // The double cast lets one untyped filter serve any record subtype; filter only returns input
    // records, so casting back holds.
    return (Collection<T>) filter((Collection<INmeRecordBase>) (Collection<?>) recs, root);
  }

  @Override
  public boolean matches(INmeRecordBase record) throws NmeException {
    if (root == null) {
      return true;
    }
    return filter(Collections.singleton(record), root).size() > 0;
  }

  private Collection<INmeRecordBase> filter(Collection<INmeRecordBase> recs, Element filterEl) throws NmeException {
    if (filterEl == null) {
      return recs;
    }
    Element[] kids = XmlDomUtil.getChildElements(filterEl);
    // A missing or empty attribute becomes "and"; the value is upper-cased, so "Or" works, while
    // an unknown word makes valueOf throw IllegalArgumentException.
    String op = StringUtil.nvl(StringUtil.nullify(filterEl.getAttribute("operator")), "and");
    LogicOperator operator = LogicOperator.valueOf(op.toUpperCase());
    switch (operator) {
    // Each test narrows the list in turn, so later tests see only survivors; with no child tests
    // all records pass.
    case AND:
      for (Element testEl : kids) {
        List<INmeRecordBase> ret = new ArrayList<INmeRecordBase>();
        for (INmeRecordBase rec : recs) {
          if (passesTest(rec, testEl)) {
            ret.add(rec);
          }
        }
        recs = ret;
      }
      break;
    // A record is kept at its first passing test, so it is added once; with no child tests nothing
    // passes and the result is empty.
    case OR:
      List<INmeRecordBase> ret = new ArrayList<INmeRecordBase>();
      for (INmeRecordBase rec : recs) {
        for (Element testEl : kids) {
          if (passesTest(rec, testEl)) {
            ret.add(rec);
            break;
          }
        }
      }
      recs = ret;
      break;
    }
    return recs;
  }

  private boolean passesTest(INmeRecordBase rec, Element testEl) throws NmeException {
    // getLocalName is null for elements built without namespace support, so the tag name is used
    // instead.
    String testName = testEl.getLocalName();
    if (testName == null) {
      testName = testEl.getTagName();
    }
    if ("eq".equals(testName)) {
      String attr = XmlDomUtil.getAttributeValueNotNull(testEl, "attribute");
      String value = XmlDomUtil.getAttributeValueNotNull(testEl, "value");
      INmeColumnBase col = rec.getEntity().getColumnByName(attr);
      if (col == null) {
        throw new NmeClientErrorException("Column {0} does not exist", attr);
      }
      // The string value is converted by the column's type before comparing, so it is matched
      // against the stored typed value rather than as text.
      return ObjectUtils.objectsEqual(rec.getValue(attr), col.getType().fromObject(value));

    } else if ("exists".equals(testName)) {
      //like traversing forward in the traversal definition
      List<INmeRecordBase> list = new ArrayList<INmeRecordBase>();
      list.add(rec);
      // Traversals start from this one record; the test passes if at least one record survives the
      // last hop.
      list = iterateTraversals(XmlDomUtil.getChildElements(testEl), list);
      return list.size() > 0;
    } else {
      throw new IllegalStateException("Test class '" + testName + "' is not supported");
    }
  }

  private List<INmeRecordBase> iterateTraversals(Element[] traversalElems, List<INmeRecordBase> current) throws NmeException {
    for (Element traversal : traversalElems) {
      if (current.isEmpty()) {
        break;
      }
      current = traverse(current, traversal);
    }
    return current;
  }

  /**
   * Unlike the master service, a missing relationship is reported through AssertUtil, not as a
   * client error; each hop's own filter child is applied to the related records of every input
   * record.
   */
  private List<INmeRecordBase> traverse(List<INmeRecordBase> current, Element traversal) throws NmeException {
    String relName = XmlDomUtil.getAttributeValueNotNull(traversal, "relationshipName");
    Element filterEl = XmlDomUtil.getSingleChild(traversal, "filter", false);
    List<INmeRecordBase> ret = new ArrayList<INmeRecordBase>();
    for (INmeRecordBase rec : current) {
      INmeRelationshipBase rel = rec.getEntity().getRelationshipByName(relName);
      AssertUtil.assertNotNull(rel, "Relationship '" + relName + "' does not exist on " + rec.getEntity().getName());
      ret.addAll(filter(rel.traverseGeneric(rec, 10000), filterEl));
    }
    return ret;
  }
}
