/*
 * Picks an organization's zzs records from "tctb_tax_ver_normal" whose tax end date change covers
 * part of a given period. It loads all of the org's versions together with their change entries.
 * In each version it finds the entry for the taxenddate field, parses the entry's before and after
 * values as a date range, and keeps the version when that range overlaps start..end.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DateUtils;

public class TaxVerNomalBusiness {

    /**
     * Returns the org's zzs versions whose taxenddate change overlaps start..end, in load order.
     */
    public static DynamicObject[] queryZzsRecordVerByTime(Long orgId, Date start, Date end) {
        List<DynamicObject> data = new ArrayList<>(10);
        QFilter orgQ = new QFilter("org", QCP.equals, orgId);
        orgQ.and("taxtype", QCP.equals, "zzs");
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tctb_tax_ver_normal" ,"id,modifydate,modifier,org,taxtype,ver,entryentity,entryentity.seq,entryentity.modifycontexbeforecode,entryentity.modifycontexaftercode,entryentity.modifycontexttitleysjbs,entryentity.modifycontexafter,entryentity.modifycontexbefore,entryentity.modifycontexttitle", new QFilter[]{orgQ});
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection detailList = dyn.getDynamicObjectCollection("entryentity");
            // Only the first taxenddate entry of a version is used; a version without one is
            // skipped.
            Optional<DynamicObject> op = detailList.stream().filter(item -> "taxenddate".equals(item.getString("modifycontexttitleysjbs"))).findFirst();
            if (op.isPresent()) {
                DynamicObject deadline = op.get();
                String verStartStr = deadline.getString("modifycontexbefore");
                String verEndStr = deadline.getString("modifycontexafter");
                Date verStart = DateUtils.stringToDate2(verStartStr);
                Date verEnd = DateUtils.stringToDate2(verEndStr);
                // Without an after value there is no range, so the version is dropped. A missing
                // before value is replaced by the fixed earliest date below, which makes the range
                // open toward the past.
                if (verEnd != null) {
                    if (verStart == null) {
                        verStart = DateUtils.stringToDate2("2000-01-01");
                    }
                    // A version is kept when its range overlaps the period.
                    if (DateUtils.checkTimeRepeat(verStart, verEnd, start, end)) {
                        data.add(dyn);
                    }
                }
            }
        }
        return data.toArray(new DynamicObject[0]);
    }
}
