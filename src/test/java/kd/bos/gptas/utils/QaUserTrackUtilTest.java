/*
 * Checks that user actions recorded through QaUserTrackUtil reach bos_qa_userbehavior when the
 * wrapped timer tasks run. It also checks that none are lost when recording and saving overlap.
 * Rows are found by the trace id of a freshly bound context.
 */
package kd.bos.gptas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimerTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;

import org.junit.jupiter.api.Test;

class QaUserTrackUtilTest {

    /**
     * A new account and trace id per test keep each test's rows apart; the fixed IP and user id
     * are expected back in the saved row.
     */
    private static RequestContext bindContext() {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId("acct" + ID.genLongId());
        ctx.setLoginIP("127.0.0.1");
        ctx.setCurrUserId(4711L);
        ctx.setTraceId("trace" + ID.genLongId());
        RequestContext.set(ctx);
        return ctx;
    }

    private static DynamicObjectCollection savedRows(RequestContext ctx) {
        // Matching on the context's trace id counts only this test's actions.
        return QueryServiceHelper.query("bos_qa_userbehavior",
            "opname, ip, username, clienttype, usertype", new QFilter("traceid", "=", ctx.getTraceId()).toArray());
    }

    @Test
    void recordUserActionIsSavedWhenTheTimerRuns() {
        RequestContext ctx = bindContext();

        QaUserTrackUtil.recordUserAction("gai_ask", 2, null, "staff");
        // Runs each wrapped timer task at once rather than on its schedule, which writes the
        // recorded action.
        ThreadLifeCycleManager.getWrappedTasks().forEach(TimerTask::run);

        DynamicObjectCollection rows = savedRows(ctx);
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // username holds the context's user id 4711, not the null third argument; clienttype is 2
        // and usertype is "staff".
        assertEquals("gai_ask|127.0.0.1|4711|2|staff", row.getString("opname") + "|" + row.getString("ip") + "|"
            + row.getString("username") + "|" + row.getString("clienttype") + "|" + row.getString("usertype"));
    }

    @Test
    void actionsRecordedWhileTheTimerSavesAreAllSaved() throws InterruptedException {
        RequestContext ctx = bindContext();
        int count = 3000;
        // The second thread binds the same context, so its 3000 actions carry the same trace id.
        Thread requests = new Thread(() -> {
            RequestContext.set(ctx);
            for (int i = 0; i < count; i++) {
                QaUserTrackUtil.recordUserAction("gai_ask", 2, "u" + i, "staff");
            }
        });

        requests.start();
        // Saving again and again while the other thread still records checks that actions added
        // during a save are kept for the next one.
        while (requests.isAlive()) {
            ThreadLifeCycleManager.getWrappedTasks().forEach(TimerTask::run);
        }
        // One last run after the thread ends writes whatever was recorded since the previous save,
        // so all 3000 must be stored.
        ThreadLifeCycleManager.getWrappedTasks().forEach(TimerTask::run);
        assertEquals(count, savedRows(ctx).size());
    }
}
