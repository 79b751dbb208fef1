/*
 * Decides which related records to preload, built from either a SOAP relationships element or a
 * REST preload string. Each relationship path is stored together with all its prefixes, so asking
 * for a deep path also selects every relationship on the way to it. The root selector accepts
 * every record; walking down the tree creates ChildSelector objects that carry the path so far,
 * apply a filter registered for that exact path and expose any nested selector parsed from a
 * hierarchical SOAP element. SOAP paths use '/' as separator and REST paths '.'.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/** Default implementation of RelationshipSelector interface, the constructor is package-private. 
 * Use other methods to get a selector with expected format */
public class RelationshipSelector implements IRelationshipSelector {
  
  /**
   * Holds each full path and each of its prefixes, as added through addPath.
   */
  final CaseInsensitiveSet paths = new CaseInsensitiveSet();
  /**
   * Filters keyed by the full relationship path as written in the request; ChildSelector looks
   * them up by the path it has built.
   */
  final CaseInsensitiveKeyMap<IFilterExpresion> filters = new CaseInsensitiveKeyMap<>();
  private final char relSeparator;

  static final char SOAP_SEPARATOR = '/';
  static final char REST_SEPARATOR = '.';

  
  RelationshipSelector(char relSeparator) {
    this.relSeparator = relSeparator;
  }
  
  /**
   * Separate selectors parsed from nested SOAP elements, keyed by the relationship path they hang
   * under; their own paths are relative to that relationship.
   */
  final CaseInsensitiveKeyMap<IRelationshipSelector> nestedSelectors = new CaseInsensitiveKeyMap<>();
  
  /**
   * The root level has no filter, so every top-level record is accepted.
   */
  @Override
  public boolean isAcceptedRecord(INmeRecordBase record) {
    return true;
  }
  
  @Override
  public boolean isSelectedRelationship(String relationshipName) {
    return paths.contains(relationshipName);
  }

  @Override
  public IRelationshipSelector createChildSelector(String relationshipName) {
    return new ChildSelector(relationshipName);
  }
  
  @Override
  public IRelationshipSelector getNestedSelector() {
    return NO_SELECTOR;
  }
  
  void addPath(String path) {
    splitPath(path, paths::add);
  }

  /**
   * With '/', 'a/b/c' yields 'a/b/c', then 'a' and 'a/b', so all three become selected. A path
   * without separators yields only itself.
   */
  void splitPath(String path, Consumer<String> consumer) {
    consumer.accept(path);
    int pos = -1;
    while((pos = path.indexOf(relSeparator, pos + 1)) >= 0) {
      consumer.accept(path.substring(0, pos));
    }    
  }

  void addFilter(String path, IFilterExpresion expression) {
    filters.put(path, expression);
  }

  void addNestedSelector(String path, IRelationshipSelector selector) {
    nestedSelectors.put(path, selector);
  }
  
  /** Selector for nested level of relationship. */
  private class ChildSelector implements IRelationshipSelector {
    private final String prefix;
    private final IFilterExpresion expr;
    private final IRelationshipSelector nestedSelector;
    
    /**
     * Filter and nested selector are fixed at creation from the full prefix; prefix 'a/b' picks up
     * a filter registered for the name 'a/b'.
     */
    private ChildSelector(String prefix) {
      this.prefix = prefix;
      expr = filters.get(prefix);
      nestedSelector = nestedSelectors.getOrDefault(prefix, NO_SELECTOR);
    }
    
    @Override
    public boolean isAcceptedRecord(INmeRecordBase record) throws NmeException {
      if(expr == null) return true;
      else return expr.matches(record);
    }

    @Override
    public boolean isSelectedRelationship(String relationshipName) {
      // Selects the child only if the joined path, such as 'a' + '/' + 'b', was added directly or
      // as a prefix of a longer path.
      return paths.contains(prefix + relSeparator + relationshipName);
    }
    
    @Override
    public IRelationshipSelector createChildSelector(String relationshipName) {
      return new ChildSelector(prefix + relSeparator + relationshipName);
    }
    
    @Override
    public IRelationshipSelector getNestedSelector() {
      return nestedSelector;
    }
  }

  /** Creates selector from parent relationships element. 
   * @param containerElement  parent element of relationships element
   * @param relationshipsElementName  default name of element containing relationships attribute */
  public static IRelationshipSelector parse(Element containerElement, String relationshipsElementName) throws NmeClientErrorException {
    return parse(containerElement, relationshipsElementName, null);
  }
  
  /** Creates selector from parent relationships element. 
   * @param containerElement  parent element of relationships element
   * @param parentRelationshipsElementName  default name of element containing relationships attribute
   * @param nestedRelationshipsElementName nested relationships element name in case of hierarchical structure of filters */
  public static IRelationshipSelector parse(
      Element containerElement, String parentRelationshipsElementName, String nestedRelationshipsElementName) throws NmeClientErrorException {
    Element parentRelationshipsElement = XmlDomUtil.getSingleChild(containerElement, parentRelationshipsElementName, false);
    // A missing relationships element returns NO_SELECTOR instead of an empty selector.
    if(parentRelationshipsElement == null) return NO_SELECTOR;
    return createSelectorAndParse(parentRelationshipsElement, nestedRelationshipsElementName);
  }

  private static RelationshipSelector createSelectorAndParse(Element relationshipsElement, String nestedElementName) throws NmeClientErrorException {
    RelationshipSelector selector = new RelationshipSelector(SOAP_SEPARATOR);
    parse(relationshipsElement, selector, nestedElementName);
    return selector;
  }

  /**
   * Each child element must carry a name attribute, and an optional filter child becomes an
   * XmlFilterExpression under that name. When a nested element name is given, a matching child is
   * parsed recursively into its own selector with the same nested name, so nesting can go to any
   * depth.
   */
  private static void parse(Element relationshipsElement, RelationshipSelector selector, String nestedElementName) throws NmeClientErrorException {
    for(Element relElement : XmlDomUtil.getChildElements(relationshipsElement)) {
      String name = XmlDomUtil.getAttributeValue(relElement, "name");
      if (name == null) throw new NmeClientErrorException("Preloaded relationship name is missing");
      selector.addPath(name);
      Element filterEl = XmlDomUtil.getSingleChild(relElement, "filter", false);
      if (filterEl != null) selector.addFilter(name, new XmlFilterExpression(filterEl));
      
      if (nestedElementName != null) {
        Element nestedRelationshipElement = XmlDomUtil.getSingleChild(relElement, nestedElementName, false);
        if (nestedRelationshipElement != null) {
          selector.addNestedSelector(name, createSelectorAndParse(nestedRelationshipElement, nestedElementName));
        }
      }
    }
  }

  /** Creates selector from preload parameter used in REST services.
   * Input value is in format 'rel1.rel11,rel2'.*/
  public static IRelationshipSelector parse(String preloadRels) {
    RelationshipSelector selector = new RelationshipSelector(REST_SEPARATOR);
    for (String rel : parsePreload(preloadRels)) {
      // A '(' marks a filter: 'rel2(a=1)' selects path 'rel2' and registers filter text 'a=1' for
      // it. The closing ')' must be the last character, otherwise a RuntimeException is thrown.
      int startFilter = rel.indexOf('(');
      if (startFilter > -1) {
        String relName = rel.substring(0, startFilter);
        selector.addPath(relName);

        if (rel.lastIndexOf(')') != rel.length() - 1) {
          throw new RuntimeException("Expected ')' at the end of filter expression.");
        }
        String filter = rel.substring(startFilter + 1, rel.length() - 1);
        selector.addFilter(relName, new RestFilterExpression(filter));

      } else {
        selector.addPath(rel);
      }

    }
    return selector;
  }

  /**
   * Splits on commas outside parentheses so commas inside a filter stay in it:
   * 'rel1.rel11,rel2(a=1,b=2)' gives 'rel1.rel11' and 'rel2(a=1,b=2)'. The last piece is always
   * added, so an empty string gives one empty entry.
   */
  private static Collection<String> parsePreload(String preloadRels) {
    ArrayList<String> result = new ArrayList<String>();
    boolean inBracket = false;
    StringBuilder stringBuilder = new StringBuilder();
    for (char c : preloadRels.toCharArray()) {
      if (inBracket) {
        if (c == ')') inBracket = false;
        stringBuilder.append(c);
      } else {
        if (c == ',') {
          result.add(stringBuilder.toString());
          stringBuilder = new StringBuilder();
        } else {
          if (c == '(') inBracket = true;
          stringBuilder.append(c);
        }
      }
    }
    result.add(stringBuilder.toString());
    return result;
  }
  
}
