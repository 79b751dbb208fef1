/*
 * Reports record counts from the engine's data model statistics as nested maps through two GET
 * endpoints, one for instance entities and one for master entities. Each endpoint fetches the
 * statistics object on every call and turns a failed fetch into a 500 response. It then converts
 * each entity entry into a map of active and inactive counts and their sum. Instance entries are
 * keyed by entity name and carry a details map keyed by source system name, while master entries
 * are flat and keyed by view and type name together.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics.INmeModelStatisticsInstanceEntity;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller serving NME model statistics.
 */
@RestController
@RequestMapping(path = StatisticsController.BASE_URI)
public class StatisticsController extends NmeRestControllerBase {

    /** Base URI of this controller. */
    public static final String BASE_URI =           "/statistics";
    /** URI for instances statistics. */
    public static final String INSTANCE_URI =       "/instance";
    /** URI for master statistics. */
    public static final String MASTER_URI =         "/master";

    /**
     * Engine through which the data model, and from it the statistics object, is reached on each
     * request.
     */
    private final INmeEngine engine;


    /**
     * Create configured controller.
     *
     * @param serverConfig Server configuration passed to the base controller.
     * @param engine NME engine instance for retrieval of model information.
     * @throws Exception Thrown if the base controller cannot be created.
     */
    @Autowired
    public StatisticsController(IServerConfig serverConfig, INmeEngine engine) throws Exception {
        super(serverConfig);
        this.engine = engine;
    }

    /**
     * Output shape is statistics, then entity name, then active, inactive, total and a details map
     * of the same triple per source system name.
     */
    @GetMapping(INSTANCE_URI)
    @ResponseBody
    public Map<String, Object> instanceStats(HttpServletRequest request) {

        // The statistics object is obtained per call rather than kept in a field.
        final INmeModelStatistics nmeStats = engine.getDataModel().getModelStatistics();

        final Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> nmeInstance;

        // A checked NmeException from the fetch becomes a ResponseException with status 500 and a
        // fixed message, so the engine's own message text is not put into the response.
        try {
            nmeInstance = nmeStats.getInstanceStatistics();
        } catch (NmeException e) {
            throw new ResponseException("Cannot fetch instance statistics", HttpStatus.INTERNAL_SERVER_ERROR);
        }

        final Map<String, Object> root = new ListMap<>();
        final Map<String, Object> instances = new ListMap<>();

        for (final Map.Entry<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> nmeTypeEntry : nmeInstance.entrySet()) {
            final INmeInstanceEntity instanceType = nmeTypeEntry.getKey();
            final INmeModelStatisticsInstanceEntity instanceStats = nmeTypeEntry.getValue();

            final Long activeTotal = instanceStats.getActiveTotal();
            final Long inactiveTotal = instanceStats.getInactiveTotal();

            final Map<String, Object> instance = new ListMap<>();
            instance.put("active", activeTotal);
            instance.put("inactive", inactiveTotal);
            // Total is the sum of the two boxed counts, e.g. 120 active and 30 inactive give 150;
            // both must be non-null, since the addition unboxes them.
            instance.put("total", activeTotal + inactiveTotal);

            final Map<String, Object> details = new ListMap<>();

            // Each entry of the details map gives its own active, inactive and total triple,
            // stored under the source system's name.
            for (final Map.Entry<INmeSourceSystem, INmeModelStatisticsDetail> nmeDetailEntry : instanceStats.getDetails().entrySet()) {

                final INmeSourceSystem sourceSystem = nmeDetailEntry.getKey();
                final INmeModelStatisticsDetail statsDetail = nmeDetailEntry.getValue();

                final Long active = statsDetail.getActive();
                final Long inactive = statsDetail.getInactive();

                final Map<String, Object> detail = new ListMap<>();
                detail.put("active", active);
                detail.put("inactive", inactive);
                // Same rule as the entity total: both per-source counts must be non-null for the
                // unboxing sum.
                detail.put("total", active + inactive);

                details.put(sourceSystem.getName(), detail);
            }

            instance.put("details", details);

            // Entity entries are keyed by the instance entity's name, not by the entity object
            // used in the statistics map.
            instances.put(instanceType.getName(), instance);
        }

        root.put("statistics", instances);
        return root;
    }

    /**
     * Master statistics have no per-source breakdown: one active, inactive and total triple per
     * master entity, plus the names of the entity and its view.
     */
    @GetMapping(MASTER_URI)
    @ResponseBody
    public Map<String, Object> masterStats(HttpServletRequest request) {

        final INmeModelStatistics nmeStats = engine.getDataModel().getModelStatistics();

        final Map<INmeMasterEntity, INmeModelStatisticsDetail> nmeMaster;

        // Same failure handling as the instance endpoint: an NmeException becomes a 500 with a
        // fixed message.
        try {
            nmeMaster = nmeStats.getMasterStatistics();
        } catch (NmeException e) {
            throw new ResponseException("Cannot fetch master statistics", HttpStatus.INTERNAL_SERVER_ERROR);
        }

        final Map<String, Object> root = new ListMap<>();
        final Map<String, Object> types = new ListMap<>();

        for (final Map.Entry<INmeMasterEntity, INmeModelStatisticsDetail> nmeTypeEntry : nmeMaster.entrySet()) {
            final INmeMasterEntity masterType = nmeTypeEntry.getKey();
            final INmeModelStatisticsDetail masterStats = nmeTypeEntry.getValue();

            final Long active = masterStats.getActive();
            final Long inactive = masterStats.getInactive();

            final String typeName = masterType.getName();
            // The view name is needed both as a value in the entry and as the first part of its
            // key.
            final String viewName = masterType.getView().getName();

            final Map<String, Object> type = new ListMap<>();
            type.put("name", typeName);
            type.put("view",  viewName);
            type.put("active", active);
            type.put("inactive", inactive);
            type.put("total", active + inactive);

            // The key joins view and type name with a dot, e.g. view party and type person give
            // party.person, so equal type names under different views get distinct keys; both
            // parts are also repeated inside the entry.
            types.put(viewName + "." + typeName, type);
        }
        root.put("statistics", types);
        return root;
    }
}
