/*
 * Buffers user behavior records per account and saves them in batches. recordUserAction builds a
 * bos_qa_userbehavior record from the current request context and appends it to that account's
 * list. A static Timer saves each non-empty list every 30 seconds under the request context stored
 * for that account, then removes the records it saved. The two maps are shared between request
 * threads and the timer thread.
 */
package kd.bos.gptas.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QaUserTrackUtil {

    private static final Logger log = LoggerFactory.getLogger(QaUserTrackUtil.class);
    /**
     * Keyed by account id; each list is a synchronized list, so appends from requests and the
     * timer's trimming can interleave.
     */
    private static Map<String, List<DynamicObject>> accountIdDynamics = new ConcurrentHashMap<>();
    /**
     * Keeps the first context seen per account so the timer thread can save under it.
     */
    private static Map<String, RequestContext> accountIdRequestContextMap = new ConcurrentHashMap<>();
    private static Timer timer;

    // 定时批量保存用户行为记录
    static {
        timer = new Timer();
        // 30 seconds in milliseconds, used both as the first delay and as the repeat interval.
        long period = 1000 * 30l;
        // The task is wrapped by ThreadLifeCycleManager before being scheduled.
        timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
            try {

                for (Map.Entry<String, List<DynamicObject>> entry : accountIdDynamics.entrySet()) {
                    String accountId = entry.getKey();
                    List<DynamicObject> values = entry.getValue();
                    RequestContext requestContext = accountIdRequestContextMap.get(accountId);
                    // Without a stored context, the thread keeps whatever context it already had,
                    // and the save still runs when that context is non-null.
                    if (requestContext != null) {
                        RequestContext.set(requestContext);
                    }

                    if (!values.isEmpty() && RequestContext.get() != null) {

                        // Snapshot of the list; records appended after this point stay for the
                        // next run.
                        DynamicObject[] dynamicObjArrays = values.toArray(new DynamicObject[0]);

                        // All records of one account are saved in a single save operation.
                        OperationResult result = OperationServiceHelper.executeOperate("save",
                                "bos_qa_userbehavior", dynamicObjArrays,
                                OperateOption.create());
                        List<IOperateInfo> validateInfo = result.getAllErrorOrValidateInfo();
                        if (!validateInfo.isEmpty()) {
                            log.warn("bos_qa_userbehavior save error.");
                        }
                        // The saved records are removed even when the save reports errors, so those
                        // records are dropped, not retried; records added during the save stay.
                        synchronized (values) {
                            // Records are only ever appended at the end, so the first length
                            // entries are exactly the ones in the snapshot.
                            values.subList(0, dynamicObjArrays.length).clear();
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message is logged, and the catch sits outside the loop, so one failure
                // skips the remaining accounts until the next run.
                log.error(String.format("error occurs in timer : %s", e.getMessage()));
            }
        }), period, period);

    }

    public static void recordUserAction(String apiNumber, Integer clientType, String uid, String userType) {
           RequestContext requestContext = RequestContext.get();
           String accountId = requestContext.getAccountId();
           // Later calls for the same account do not replace the stored context.
           if (!accountIdRequestContextMap.containsKey(accountId)){
               accountIdRequestContextMap.put(accountId, requestContext);
           }
           List<DynamicObject> dynamicObjectList = accountIdDynamics.computeIfAbsent(accountId, k -> Collections.synchronizedList(new ArrayList<>()));
           DynamicObject dynamicObject = (DynamicObject) EntityMetadataCache
                .getDataEntityType("bos_qa_userbehavior").createInstance();
           dynamicObject.set("opname", apiNumber);
           dynamicObject.set("ip", requestContext.getLoginIP());
           // A blank uid falls back to the current user id as text.
           if (StringUtils.isBlank(uid)) {
               uid = String.valueOf(requestContext.getCurrUserId());
           }
           dynamicObject.set("username", uid);
           dynamicObject.set("traceid", requestContext.getTraceId());
           // The time is stored as epoch milliseconds.
           dynamicObject.set("opdate", System.currentTimeMillis());
           dynamicObject.set("clienttype", clientType);
           dynamicObject.set("usertype", userType);
           log.info(String.format("record user info, ip is %1$s", requestContext.getLoginIP()));
           // The record waits in memory until the next timer run saves it.
           dynamicObjectList.add(dynamicObject);

    }
}
