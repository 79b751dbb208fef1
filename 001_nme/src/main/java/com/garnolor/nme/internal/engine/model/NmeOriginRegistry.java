/*
 * Assigns each origin identifier a stable numeric code, kept in a persisted two-column table of
 * code and name. The constructor registers that table through the persistence service from the
 * config context, so this must succeed before any registration. registerOriginId checks the bean
 * against the shared entity map and the set of names already seen. getCode then reuses the code
 * stored for that name, or derives a new one from the name's hash, probes upward to a free key and
 * inserts it. Persistence failures surface as configuration exceptions tied to the current
 * artifact.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.SourceSystemBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeOriginRegistry {

    private static final String TAB_ORIGIN = "_origin";
    private static final String COL_ORIGIN_CODE = "code";
    private static final String COL_ORIGIN_NAME = "name";

    private INmeSimpleTable originTable;

    /**
     * Entity lookup by name; the caller's map is kept as given, not copied, so later changes to it
     * are seen here.
     */
    private final Map<String, NmeInstanceEntity> entities;
    private static final int MAX_ORIGIN_NAME_LENGTH = 100;
    /**
     * Names registered by this instance, compared without regard to case, so "Foo" after "foo" is
     * rejected as a duplicate.
     */
    private CaseInsensitiveSet originNames = new CaseInsensitiveSet();

    public NmeOriginRegistry(Map<String, NmeInstanceEntity> entities, INmeConfigContext ctx) throws NmeConfigException {
        this.entities = entities;
        initPersistence(ctx);
    }

    private void initPersistence(INmeConfigContext ctx) throws NmeConfigException {
        INmePersistenceService persistence = ctx.getComponentService(INmePersistenceService.class);
        NmeConfigUtil.assertNotNull(persistence, "Persistence does not provide service for OriginRegistry", ctx);

        List<INmePersistentColumn> cols = new ArrayList<>();
        cols.add(new NmePersistentColumnImpl(COL_ORIGIN_CODE, EntityColumnType.LONG_INT));
        cols.add(new NmePersistentColumnImpl(COL_ORIGIN_NAME, EntityColumnType.STRING, MAX_ORIGIN_NAME_LENGTH));
        try {
            originTable = persistence.registerSimpleTable(TAB_ORIGIN, cols, COL_ORIGIN_CODE, Collections.emptyList());
        }  catch (NmeException e) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), "Cannot create OriginRegistry", e);
        }
    }

    public NmeOriginId registerOriginId(SourceSystemBean.OriginId orBean, NmeSourceSystem system, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(orBean.getEntity(), "Missing originId entity", ctx);
        NmeInstanceEntity instanceEntity = entities.get(orBean.getEntity());
        NmeConfigUtil.assertNotNull(instanceEntity, "Entity '" + orBean.getEntity() + "' not found on instance layer", ctx);
        String name = orBean.getName();
        NmeConfigUtil.assertNotNull(name, "Missing originId name", ctx);
        // Strict less-than, so names may have at most 99 characters even though the column allows
        // 100.
        NmeConfigUtil.assertTrue(name.length() < MAX_ORIGIN_NAME_LENGTH, MessageFormat.format("Origin name is too long ''{0}''", name), ctx);
        NmeConfigUtil.assertTrue(!originNames.contains(name), MessageFormat.format("Duplicate originId name ''{0}''", name), ctx);
        originNames.add(name);

        long code = getCode(name, ctx);
        return new NmeOriginId(name, code, instanceEntity, system);
    }

    private long getCode(String name, INmeConfigContext ctx) throws NmeConfigException {
        try {
            List<INmeTableRecord> recs = originTable.findList(Collections.singletonMap(COL_ORIGIN_NAME, name));
            // An existing row for the name wins, so a name keeps its code across runs; only the
            // first matching record is used.
            if (recs.size() > 0) {
                return (Long) recs.get(0).getValue(COL_ORIGIN_CODE);
            }
            //find a free position
            long code = calculateCode(name);
            // Linear probing: when another name already holds the code, the next integer is tried
            // until findByPk returns null.
            while (originTable.findByPk(code) != null) {
                code += 1;
            }
            Map<String, Object> newOrigin = new HashMap<>();
            newOrigin.put(COL_ORIGIN_CODE, code);
            newOrigin.put(COL_ORIGIN_NAME, name);
            originTable.insertRecord(newOrigin);
            return code;
        } catch (NmeException e) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(),
                    MessageFormat.format("Unable to register OriginId ''{0}''", name), e);
        }
    }

    /** Calculate hash value for String. */
    private long calculateCode(String name) {
        long hash = 7;
        for (int i = 0, strlen = name.length(); i < strlen; i++) {
            // Long arithmetic wraps silently on overflow; for "ab" the steps give 7*31+97=314,
            // then 314*31+98=9832.
            hash = hash * 31 + name.charAt(i);
        }
        // Negative hashes are negated so that the starting code is normally non-negative.
        return hash < 0 ? -hash : hash;
    }

}
