/*
 * Turns a deadline definition into a concrete due time and measures elapsed working time in the
 * deadline's unit. caculateExpectedTime either adds a duration to the current time through
 * CalendarHelper or reads the due date straight from a process variable. The duration is a
 * constant or a variable's value, counted in working days or converted to minutes.
 * caculateWorkingTime asks CalendarHelper for working time since a start date and scales it to
 * days or hours, rounded to two decimals.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.template.object.resource.DeadLineInfo;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;

public class DeadLineHelper {	
	private final static Log log = LogFactory.getLog("MatrixLogic");
	
	public static Timestamp caculateExpectedTime(DeadLineInfo deadLineInfo, DataStruct processData){
		//return null means will do nothing
		Timestamp expectedTime = null;
		// The current time is captured once, so every branch measures from the same instant.
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		log.debug("the deadLineInfo is:" + deadLineInfo);
		if(deadLineInfo!= null){
			// A null result means no deadline, and the schedulers in EscalationActionHelper then
			// create no trigger.
			if(!deadLineInfo.getIsSetDeadLine())
				return null;
			else{
				int deadLineType = deadLineInfo.getDeadLineType().getValue();
				//deadLineType:1 duration from now
				if(deadLineType == DeadLineType.DURATION_TYPE)
				{
					int unitType = deadLineInfo.getUnitType().getValue();
					int valueType = deadLineInfo.getValueType().getValue();
					String durationValue = deadLineInfo.getDurationValue();
					//valueType:1 constant,2:parameter
					if(valueType==DurationValueType._DYNAMIC_TYPE){
						// In the dynamic case the stored string names a variable, and it is
						// replaced by that variable's value taken from processData.
						durationValue = EngineUtil.translateSingleVariable(durationValue, processData);
					}
					log.debug(" durationValue is:" + durationValue);
					log.debug(" deadLineInfo.getIsSetDeadLine() is:" + deadLineInfo.getIsSetDeadLine());
					// An empty duration, whether constant or resolved, means no deadline.
					if(CommonUtil.isNullOrEmpty(durationValue)){
						return null;
					}
					//unitType:1 day,2 hour
					else if(deadLineInfo.getIsSetCalendar() && unitType == DurationUnitType._DAY_TYPE){
						//working days by calendar
						expectedTime = CalendarHelper.getDayByCalendarAndLength(deadLineInfo.getCalendarId(),curTime,new Integer(durationValue));
					}
					else{
						// Days with a calendar go through the whole-working-day call above. Here
						// days and hours become minutes: "2" days gives 2*24*60 = 2880 and "3"
						// hours gives 180. Any other unit keeps the number as given.
						long minutes = 0;
						try{
							 // If parsing fails the exception is swallowed and minutes stays 0,
							 // yet it is still passed on below.
							 minutes = new Long(durationValue);
							if(unitType == DurationUnitType._DAY_TYPE){
								minutes = minutes * 24 * 60;
							}else if(unitType == DurationUnitType._HOUR_TYPE){
								minutes = minutes * 60;
							}
						}catch(Exception ee)
						{
						  if(log.isDebugEnabled())
						  {
							 ee.printStackTrace(); 
						  }
						}
						
						// With a calendar the minutes are counted through that calendar's working
						// time. Without one they go to the system-time function.
						if(deadLineInfo.getIsSetCalendar())
						{
							//use calendar
							expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(),curTime,minutes);
						}
						else{
							//function to caculate system time
							expectedTime = CalendarHelper.getSystemTimeByLength(curTime,minutes);
						}
					}
				}
				else{
					//deadline taken from a process variable
					String variableId = deadLineInfo.getVariableId();
					// Any deadline type other than a duration reads the due date from the named
					// process variable.
					expectedTime = processData.getDate(variableId);
				}
			}		
		}
		
		// A null deadLineInfo falls through to here and also yields null.
		return expectedTime;
	}
	
	//当前时间-参照时间的工作时间
	public static double caculateWorkingTime(DeadLineInfo deadLineInfo, ProcessDataVO processData, Timestamp startDate){
		double durationValue = 0;
		Timestamp curTime = new Timestamp(System.currentTimeMillis());		
		long workingTime = 0;
		
		// Without a deadline definition the system working time is returned with no unit
		// conversion, and the rounding leaves this long value unchanged.
		if(deadLineInfo == null){
			workingTime = CalendarHelper.getSystemWorkingTime(startDate,curTime);
			durationValue = workingTime;
			long value = Math.round(durationValue*100);
		    durationValue = ((double)value)/100;
		    return durationValue;
		}
		
		int unitType = deadLineInfo.getUnitType().getValue();
		
		// Calendar plus the day unit counts whole working days directly, so no rounding is
		// applied.
		if(deadLineInfo.getIsSetCalendar() && unitType == DurationUnitType._DAY_TYPE){	
			workingTime = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(),startDate,curTime);
			durationValue = workingTime;
		}
		else{
			
			if(deadLineInfo.getIsSetCalendar()){
				workingTime  = CalendarHelper.getWorkingTime(deadLineInfo.getCalendarId(),startDate, curTime);
			}else{
				workingTime = CalendarHelper.getSystemWorkingTime(startDate,curTime);
			}
			
			// workingTime is taken as minutes: 90 gives 1.5 hours, or 90/1440 = 0.0625 days. A
			// unit other than day or hour leaves durationValue at 0.
			if(unitType == DurationUnitType._DAY_TYPE){
				durationValue = workingTime/(24 * 60.0);
			}else if(unitType == DurationUnitType._HOUR_TYPE){
				durationValue = workingTime/60.0;
			}	
			// Rounds to two decimals: 0.0625 * 100 = 6.25, which rounds to 6 and becomes 0.06.
			long value = Math.round(durationValue*100);
		    durationValue = ((double)value)/100;			
		}	
		return durationValue;
	}

}
