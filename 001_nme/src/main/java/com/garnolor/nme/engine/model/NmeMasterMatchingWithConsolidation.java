/*
 * Holds the matching columns as a settable array, empty by default. The output lambda reads the
 * field on each call, so a later setMatchingColumns shows through outputs created earlier.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;

public class NmeMasterMatchingWithConsolidation implements INmeMasterMatchingConfiguration {

  private MatchingColumnBean[] matchingColumns = new MatchingColumnBean[0];

  @Override
  public INmeMasterMatchingConfigurationOutput create(INmeConfigContext configContext) {
    return () -> matchingColumns;
  }

  public MatchingColumnBean[] getMatchingColumns() {
    return matchingColumns;
  }

  public void setMatchingColumns(MatchingColumnBean[] matchingColumns) {
    this.matchingColumns = matchingColumns;
  }
}
