/*
 * Lists the enabled statistics diagrams linked to one template, in the order of that template's
 * statistics types. It first reads the StatisticsType rows for the template and turns their
 * mBizIds into an id list and a sort key list. It then queries StatisticsDiagram with both lists.
 */
package com.gallarel.client.foundation.mobile.statistic.service;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.statistic.admin.model.StatisticsDiagram;
import com.gallarel.statistic.admin.model.StatisticsType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StatisticMobileServiceImpl implements StatisticMobileService {

	@Override
	public List<StatisticsDiagram> getAllStatisticlist(String catalogId, String searchValue){
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hql = new StringBuffer();
		
		boolean isOracle=false;
		if("Oracle".equalsIgnoreCase(MFormContext.getFormProperties().getDbType())){
			isOracle = true;
		}
		StringBuffer condition = new StringBuffer();
		StringBuffer fieldStr = new StringBuffer();
		
		List<StatisticsType> statisticsTypes = ds
				.queryList("from StatisticsType where templateId = '" + catalogId + "' order by typeIndex", null);
		if (statisticsTypes != null && statisticsTypes.size() > 0) {
			condition.append("(");
			boolean flag = false;
			int i =1;
			for (StatisticsType statisticsType : statisticsTypes) {
				String mBizId = statisticsType.getmBizId();
				if (flag) {
					condition.append(",");
					fieldStr.append(",");
				}
				condition.append("'");
				condition.append(mBizId);
				condition.append("'");
				
				fieldStr.append("'");
				fieldStr.append(mBizId);
				fieldStr.append("'");
				
				// Example with mBizIds A then B: condition becomes ('A','B'). On Oracle fieldStr
				// is 'A','1','B','2' for decode(id,...); elsewhere it is 'A','B' for
				// field(id,...). Either way, diagrams sort by their type's position.
				if(isOracle){
					fieldStr.append(",");
					fieldStr.append("'");
					fieldStr.append(i);
					fieldStr.append("'");
				}
				flag = true;
				i++;
			}
			condition.append(")");
		}
		
		List<StatisticsDiagram> dataList = new ArrayList<StatisticsDiagram>();
		// With no statistics types the condition stays empty, and an empty list is returned
		// without querying diagrams.
		if (condition != null && condition.toString().trim().length() > 0){
		    hql.append("from StatisticsDiagram where isEnable = 1 and id in "+condition +" ");
		    if(searchValue != null && searchValue.toString().trim().length() > 0){
			    // 转义单引号，防止注入
			    hql.append("and name like '%" +(isOracle ? searchValue : searchValue.replace("\\", "\\\\")).replace("'", "''") + "%' ");
		    }
		    if(isOracle){
			    
				hql.append("order by decode(id,"+fieldStr +")");
			    
			}else{
				
				hql.append("order by field(id," +fieldStr +")");
			    
			}
			
		    dataList = ds.queryList(hql.toString(), null);
		    
		}
		
		return dataList;
	}
	
}
