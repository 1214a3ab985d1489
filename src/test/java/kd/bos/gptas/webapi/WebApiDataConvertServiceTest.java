/*
 * Checks the two modes of convertData. Given a form, an app and a field map, it builds a new bill.
 * Given also a saved bill's id, it loads that bill and applies the map. Named fields and the entry
 * row with a matching id change, while other fields and rows keep their saved values.
 */
package kd.bos.gptas.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.junit.jupiter.api.Test;

class WebApiDataConvertServiceTest {

    @Test
    void convertDataBuildsANewBillOrChangesASavedOne() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        // A unique form id per run keeps this run's bills apart from others.
        String formId = "h8_bill_" + ID.genLongId();
        WebApiDataConvertService service = new WebApiDataConvertService();

        // The entry list holds one map per row; an empty error list means the conversion
        // succeeded.
        ConversionResult created = service.convertData(formId, "app1",
            Map.of("billno", "B1", "entry", List.of(Map.of("qty", 2))));
        assertTrue(created.getErrorInfo().isEmpty());
        assertEquals("B1", created.getData().getString("billno"));
        assertEquals(2, created.getData().getDynamicObjectCollection("entry").get(0).getInt("qty"));

        DynamicObject bill = created.getData();
        // note and a second row with qty 3 exist only on the saved bill, so the change can be
        // checked against both.
        bill.set("note", "kept");
        bill.getDynamicObjectCollection("entry").addNew().set("qty", 3);
        OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{bill}, OperateOption.create());
        // The second row's id exists only after the save, and the change map uses it to reach that
        // row.
        Object secondRowId = bill.getDynamicObjectCollection("entry").get(1).getPkValue();

        ConversionResult changed = service.convertData(formId, "app1", String.valueOf(bill.getPkValue()),
            Map.of("billno", "B2", "entry", List.of(Map.of("id", secondRowId, "qty", 9))));
        assertTrue(changed.getErrorInfo().isEmpty());
        DynamicObject data = changed.getData();
        assertEquals(bill.getPkValue(), data.getPkValue());
        assertEquals("B2|kept", data.getString("billno") + "|" + data.getString("note"));
        DynamicObjectCollection rows = data.getDynamicObjectCollection("entry");
        assertEquals("2,9", rows.get(0).getInt("qty") + "," + rows.get(1).getInt("qty"));
    }
}
