package com.garnolor.nme.dqc.steps.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.UrlResourceSupport;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.data.EntityType;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.internal.dqc.PlanExecutor;
import com.garnolor.server.ContributedSupportRegistry;
import com.garnolor.server.dataconnect.DataConnectServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MdcRemoteReadTest {

    @TempDir
    File dir;

    private final DataConnectServer server = new DataConnectServer();

    @AfterEach
    void stop() {
        server.stop();
    }

    private static Map<String, Object> row(long id, String name, String city) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("city", city);
        return m;
    }

    @Test
    void readsThroughTheDataConnectServerWithConditionSortAndLimit() throws Exception {
        server.addRows(EntityType.INSTANCE, null, "party", Arrays.asList(row(1, "Ann", "Prague"), row(2, "Bob", "Brno"),
                row(3, "Cid", "Prague"), row(4, "Dan", "prague"), row(5, "Eve", "Prague")));
        server.requireBasic("reader", "secret");
        String target = server.start();
        UrlResource url = new UrlResource(target, "reader", "secret");
        url.setName("dc");
        UrlResourceSupport urls = new UrlResourceSupport();
        urls.addResource(url);
        ContributedSupportRegistry registry = new ContributedSupportRegistry();
        registry.addSupport(urls);
        PlanTestSupport.Context ctx = new PlanTestSupport.Context(dir);
        ctx.registerComponentService(IContributedSupportRegistry.class, registry);
        PlanTestSupport.write(dir, "remote.xml", "<plan>"
                + "<step id='read' class='" + MdcRemoteRead.class.getName() + "' url='dc' entityType='INSTANCE' entityName='party' limit='2'>"
                + "<columns><c name='id' type='LONG'/><c name='name'/><c name='city'/></columns>"
                + "<conditionColumns><c name='city' operator='EQ'><expression>'Prague'</expression></c></conditionColumns>"
                + "<sortColumns><c name='name' type='DESC'/></sortColumns></step>"
                + "<step id='out' kind='output' from='read'/></plan>");
        PlanExecutor exec = new PlanExecutor("remote.xml", ctx, 1);
        exec.run();
        List<String> got = new ArrayList<>();
        StepDataRecord sdr;
        while ((sdr = exec.getOutputs().get("out").getDataRecord()) != null) {
            got.add(sdr.getValue("id") + ":" + sdr.getValue("name") + ":" + sdr.getValue("city"));
        }
        exec.dispose();
        assertEquals(Arrays.asList("5:Eve:Prague", "4:Dan:prague"), got);
        assertTrue(server.getLastAuthorization().startsWith("Basic "));
    }
}
