/*
 * Tests that ReloadablePlanPool picks up a change to its plan file only after the versioned file
 * system is refreshed. It also checks that the pool keeps serving the last good plan when a
 * refresh finds a broken one. plan writes p.xml, whose assign step appends the given value to
 * column a. runOnce takes a runner from the pool, feeds a="x", runs it, returns column b and
 * disposes the runner.
 */
package com.garnolor.nme.internal.dqc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.RefreshFileSystemException;
import com.garnolor.dqc.server.services.refreshfs.VersionedFileSystemService;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.internal.dqc.IPlanRunner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

class ReloadablePlanPoolTest {

    @TempDir
    File dir;

    /**
     * For example, value "1" makes the expression a + '1', so input "x" gives b = "x1".
     */
    private void plan(String value) throws Exception {
        PlanTestSupport.write(dir, "p.xml", "<plan><step id='in' kind='input'><column name='a'/></step>"
                + "<step id='calc' kind='assign' from='in'><assign column='b' expression=\"a + '" + value + "'\"/></step>"
                + "<step id='out' kind='output' from='calc'/></plan>");
    }

    private static String runOnce(ReloadablePlanPool pool) throws Exception {
        IPlanRunner runner = pool.getRunner();
        try {
            StepDataRecord sdr = new StepDataRecord();
            sdr.setValue("a", "x");
            runner.addInputRecord(sdr);
            runner.run();
            return (String) runner.readOutputRecord().getValue("b");
        } finally {
            // The runner is disposed in the finally block, so a failed run or read still releases
            // it.
            runner.dispose();
        }
    }

    @Test
    void reloadsTheChangedPlanAndKeepsTheOldOneWhenTheNewOneIsBroken() throws Exception {
        plan("1");
        PlanTestSupport.Context ctx = new PlanTestSupport.Context(dir);
        // The versioned service and the plain file system both map a plan path to a file in the
        // test directory.
        VersionedFileSystemService vfs = new VersionedFileSystemService(path -> new File(dir, path));
        ctx.registerComponentService(IFileSystem.class, path -> new File(dir, path));
        ctx.registerComponentService(IVersionedFileSystemService.class, vfs);
        ReloadablePlanPool pool = new ReloadablePlanPool("p.xml", ctx, true);
        assertEquals("x1", runOnce(pool));

        plan("2");
        // Rewriting the file alone does not change the loaded plan; it still yields "x1".
        assertEquals("x1", runOnce(pool));
        vfs.refresh();
        // After refresh the pool serves the new plan, so the result becomes "x2".
        assertEquals("x2", runOnce(pool));

        // This plan is broken: its output step reads from a step id, "nowhere", that the plan does
        // not define.
        PlanTestSupport.write(dir, "p.xml", "<plan><step id='in' kind='input'/><step id='out' kind='output' from='nowhere'/></plan>");
        // The refresh fails on the broken plan, and the pool keeps running the "x2" plan
        // afterwards.
        assertThrows(RefreshFileSystemException.class, vfs::refresh);
        assertEquals("x2", runOnce(pool));
        ctx.dispose();
    }
}
