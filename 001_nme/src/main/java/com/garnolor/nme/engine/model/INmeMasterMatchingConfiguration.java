/*
 * Given a config context, produces an output that lists the matching columns. Each
 * MatchingColumnBean holds a name, an expression and a value source as plain settable properties.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.internal.engine.model.beans.ValueSourceBean;

public interface INmeMasterMatchingConfiguration {

  INmeMasterMatchingConfigurationOutput create(INmeConfigContext configContext);

  /**
   * Has a single abstract method, so implementations can return it as a lambda. Both
   * implementations in this package do this.
   */
  interface INmeMasterMatchingConfigurationOutput {
    
    /**
     * May throw instead of returning; the NmeMasterMatching output always throws.
     */
    MatchingColumnBean[] getMatchingColumns() throws NmeException;
    
  }
  
  public static class MatchingColumnBean {
    
    
    private String name;
    
    private String expression;
    
    private ValueSourceBean valueSource;

    public String getName() {
      return name;
    }

    public String getExpression() {
      return expression;
    }

    public ValueSourceBean getValueSource() {
      return valueSource;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setExpression(String expression) {
      this.expression = expression;
    }

    public void setValueSource(ValueSourceBean valueSource) {
      this.valueSource = valueSource;
    }
    
  }
  
}
