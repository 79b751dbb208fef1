/*
 * Holds one dataset column read from its configuration bean: a required name and a required type,
 * both fixed after construction.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDatasetColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.dataset.DatasetLayerBean;

public class NmeDatasetColumn implements INmeDatasetColumn {
   private final String name;
   private final EntityColumnType type;

   public NmeDatasetColumn(DatasetLayerBean.DatasetColumnBean column, INmeConfigContext ctx) throws NmeConfigException {
      this.name = column.getName();
      this.type = column.getType();

      // The fields are assigned first and then checked, so a missing name or type is reported
      // through the config context.
      NmeConfigUtil.assertNotNull(this.name, "name is missing on an column", ctx);
      NmeConfigUtil.assertNotNull(this.type, "type is missing on an column", ctx);
   }

   @Override
   public int getSize() {
      // Dataset columns have no declared size; -1 is returned for every instance.
      return -1;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public EntityColumnType getType() {
      return this.type;
   }
}
