/*
 * Builds the query description that joins task rows to the MO_FLOW_BIZ_INFO business table and
 * maps its columns onto BizTaskVO properties. getBizTaskModel creates a new QueryBizTaskModel on
 * every call, so callers never share one. The model holds the table name, the result class, an
 * association filter and the list of column-to-property fields, and TaskServiceImpl passes it to
 * both the count and the paging query.
 */
package com.gallarel.client.foundation.mobile.task.service;

import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.api.instance.task.QueryBizTaskModel;

import java.util.ArrayList;
import java.util.List;

public class QueryBizHelper {

    public QueryBizTaskModel getBizTaskModel(){
        QueryBizTaskModel queryModel = new QueryBizTaskModel();
        queryModel.setBizTableName("MO_FLOW_BIZ_INFO");
        queryModel.setBizCls("com.gallarel.office.flow.BizTaskVO");
        // Joins rows by t.EXATTRIBUTEA = bo.C_UUID and drops business rows whose C_PIID is null;
        // the count filter in TaskServiceImpl also uses the alias bo, so renaming it here breaks
        // that query.
        queryModel.setAssosiationFilter("t.EXATTRIBUTEA=bo.C_UUID and bo.C_PIID is not null");

        // Each QueryBizField pairs a column name with a BizTaskVO property name plus a numeric
        // third argument; convertTaskToJson reads several of these properties, such as plateId,
        // starterId, title, type and subType.
        List bizFields = new ArrayList();

        QueryBizField bizField;
        bizField = new QueryBizField("C_UUID","uuid",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_PLATE_ID","plateId",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_EMERGENCY_DEGREE","emergencyDegree",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_TITLE","title",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_STARTER_ID","starterId",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_START_TIME","startTime",5);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_STATUS","flowStatus",3);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_TYPE","type",3);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_SUB_TYPE","subType",3);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_COMPLETE_FLAG","completeFlag",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_DEADLINE_TYPE","deadlineType",3);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_DEADLINE_VALUE","deadlineValue",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_STARTER_DEP_ID","starterDepId",1);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_IS_TRACK","isTrack",3);
        bizFields.add(bizField);

        bizField = new QueryBizField("PROCESS_EXPIRE_TIME","processExpiredTime",5);
        bizFields.add(bizField);

        bizField = new QueryBizField("C_RED_TIME","redTime",5);
        bizFields.add(bizField);
        queryModel.setQueryBizFields(bizFields);
        return queryModel;
    }

}
