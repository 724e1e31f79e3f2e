/*
 * Schedules and removes a timed job that recalculates a dashboard, and works out when it first
 * fires. createTimerJob names the job from the timer's creation time and groups it under the
 * dashboard id. It stores that id in the job data and registers the job with a trigger starting at
 * the time getNextStartTime returns. removeTimerJob rebuilds the same name and group to delete it.
 * getNextStartTime aligns the current clock to a year, quarter, month, week, day, hour or minute
 * boundary, then adds a start offset, passing dates as yyyyMMdd HH:mm:ss text.
 */
package com.gallarel.engine.statistics.service;

import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.statistics.event.MFScheduleCaculateDashBoard;
import com.gallarel.engine.statistics.model.DashboardTimer;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeredDashbordHelper {

	
	public TimeredDashbordHelper() {
	}

	public void createTimerJob(DashboardTimer  timer) throws ParseException, SchedulerException{
	
        SchedulerFactory schedFact = new StdSchedulerFactory();
        Scheduler sched = schedFact.getScheduler();
        DurationUnitType durationType = timer.getDurationUnitType();
        int durationValue = timer.getDurationValue();
        // Name and group together identify the job; removeTimerJob must derive the identical pair
        // from the same timer to find it.
        String jobName = this.getJobName(timer);
        String groupName = timer.getDashboardId();
        JobDetail jobDetail = new JobDetail(jobName, groupName, MFScheduleCaculateDashBoard.class);
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("dashboardId", timer.getDashboardId());
        jobDetail.setJobDataMap(dataMap);
       
        // A null or blank start value leaves the offset at 0; non-numeric text makes parseDouble
        // throw NumberFormatException.
        double startValue = 0;
        if (timer.getStartValue() != null && timer.getStartValue().trim().length() >0){
        	startValue= Double.parseDouble(timer.getStartValue());
        }
        Timestamp startTime = getNextStartTime(durationType,durationValue,timer.getStartUnitType(),startValue);

        // The trigger is given no end time, a repeat count of 0 and an interval of 0.
        Timestamp endTime = null;
        long repeatInterval = 0;
        int repeatCount = 0;
        SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, startTime,endTime,repeatCount,repeatInterval);
        trigger.setDescription("仪表盘定时计算提醒处理事件, groupName:"+groupName+",jobName:"+jobName);
        sched.scheduleJob(jobDetail, trigger);
	}
	
	
	public void removeTimerJob(DashboardTimer  timer) throws ParseException, SchedulerException{
		
        SchedulerFactory schedFact = new StdSchedulerFactory();
        Scheduler sched = schedFact.getScheduler();
        String jobName = this.getJobName(timer);
        String groupName = timer.getDashboardId();
        sched.deleteJob(jobName, groupName);
      
	}
	public String getJobName(DashboardTimer  timer){
		// Depends only on the creation time in milliseconds: a creation time of 1000 ms gives
		// ScheduledDashBoard1000, so two timers of one dashboard created in the same millisecond
		// share a name.
		return "ScheduledDashBoard"+timer.getCreatedDate().getTime();
	}
	// Unit type values: 1 year, 2 quarter, 3 month, 4 week, 5 day, 6 hour, 7 minute
	public Timestamp getNextStartTime(DurationUnitType cycleType, int durationValue, DurationUnitType startType, double startValue) throws ParseException{

        // Each branch leaves text one second past a boundary; if cycleType matches no branch this
        // stays empty and convertToTimestamp throws ParseException.
        String timeStr = "";
        
        if (cycleType.getValue() == DurationUnitType.YEAR_TYPE){
        	// The current year plus durationValue gives January 1 of that year; durationValue 0
        	// gives this year's January 1, which may already be past.
        	String preStr = this.getStartDayOfYear(durationValue);
        	timeStr=preStr+" 00:00:01";
        }
        else if (cycleType.getValue() == DurationUnitType.SEASON_TYPE){
        	
        	String preStr =this.getStartDayOfQuarter(durationValue);
        	timeStr=preStr+" 00:00:01";
        	
        }
        else if (cycleType.getValue() == DurationUnitType.MONTH_TYPE){
        	String preStr=this.getStartDayOfMonth(durationValue);
        	timeStr=preStr+" 00:00:01";
        }
        else if (cycleType.getValue() == DurationUnitType.WEEK_TYPE){
        	String preStr=this.getStartDayOfWeek(durationValue);
        	timeStr=preStr+" 00:00:01";
        }
        else if (cycleType.getValue() == DurationUnitType.DAY_TYPE){
        	// startType is used twice for the day cycle: here with durationValue, and again after
        	// the branches with startValue. For example, durationValue 2 with an hour startType
        	// gives 02:00:01 today before any offset.
        	String preStr =getCurrentDay();
        	timeStr=preStr+" 00:00:01";
        	Timestamp newDate = this.convertToTimestamp(timeStr);
            if (startType.getValue() == DurationUnitType.HOUR_TYPE){
            	newDate = new Timestamp(newDate.getTime()+durationValue*60*60*1000);
            }
            else if (startType.getValue() == DurationUnitType.MINUTE_TYPE){
            	newDate = new Timestamp(newDate.getTime()+durationValue*60*1000);
            }
        	timeStr=getFormatDate(newDate,"yyyyMMdd HH:mm:ss");
        }
        else if (cycleType.getValue() == DurationUnitType.HOUR_TYPE){
            // Truncates to the current hour and adds durationValue hours: at 14:37 with
            // durationValue 1 this gives 15:00:01.
            String preStr =getCurrentHour();
            timeStr=preStr+":00:01";
            Timestamp newDate = this.convertToTimestamp(timeStr);
            newDate = new Timestamp(newDate.getTime()+durationValue*60*60*1000);
         	timeStr=getFormatDate(newDate,"yyyyMMdd HH:mm:ss");
            	
        }
        
         else if (cycleType.getValue() == DurationUnitType.MINUTE_TYPE){
        	 
             // Truncates to the current minute and adds durationValue minutes: at 14:37:50 with
             // durationValue 5 this gives 14:42:01.
             String preStr =getCurrentMinute();	 
             timeStr=preStr+":01";
             Timestamp newDate = this.convertToTimestamp(timeStr);
             newDate = new Timestamp(newDate.getTime()+durationValue*60*1000);
          	timeStr=getFormatDate(newDate,"yyyyMMdd HH:mm:ss");

        }
        Timestamp startDate = this.convertToTimestamp(timeStr);
            
        // The offset is converted to whole minutes by rounding: 1.5 with an hour startType adds
        // 90, 0.5 days adds 720. Zero, negative values or other start types add nothing.
        if (startValue >0){
        	long addValue = 0;
        	if (startType.getValue() == DurationUnitType.DAY_TYPE){
        		addValue = Math.round(startValue*24*60);
        	}
        	else if (startType.getValue() == DurationUnitType.HOUR_TYPE){
        		addValue = Math.round(startValue*60);
        	}
        	else if (startType.getValue() == DurationUnitType.MINUTE_TYPE){
        		addValue = Math.round(startValue);
        	}

         	
        	startDate =new Timestamp(startDate.getTime()+addValue*60*1000);
        }
        
		return startDate;
	}
	
	
	/**
	 * These three helpers cut the current time down to hour, minute or day precision by formatting
	 * it with a shorter pattern.
	 */
	private String getCurrentHour(){
		Timestamp curTime =new Timestamp(System.currentTimeMillis());
		String curHourStr = getFormatDate(curTime,"yyyyMMdd HH");
		return curHourStr;
	}
	private String getCurrentMinute(){
		Timestamp curTime =new Timestamp(System.currentTimeMillis());
		String curMinuteStr = getFormatDate(curTime,"yyyyMMdd HH:mm");
		return curMinuteStr;
	}
	
	private String getCurrentDay(){
		Timestamp curTime =new Timestamp(System.currentTimeMillis());
		String curDayStr = getFormatDate(curTime,"yyyyMMdd");
		return curDayStr;
	}

	
     private String getStartDayOfYear(int durationValue){
    	 Timestamp curTime =new Timestamp(System.currentTimeMillis());
    	 String yearStr = getFormatDate(curTime,"yyyy");
    	 int year = Integer.parseInt(yearStr);
    	 year+=durationValue;
    	 String startDayOfYear= year+"0101";
    	 return startDayOfYear;
     }
	
	 private String getStartDayOfMonth(int durationValue){
	    	 Timestamp curTime =new Timestamp(System.currentTimeMillis());
	    	 String yearStr = getFormatDate(curTime,"yyyy");
	    	 int year = Integer.parseInt(yearStr);

	    	 String monthStr = getFormatDate(curTime,"MM");
	    	 int month = Integer.parseInt(monthStr);

	    	 String startDayOfMonth= "";
	    	 
	    	 month+=durationValue;
		     // Months 1 to 9 need a leading zero to keep the yyyyMMdd width.
		     if (month <10){
		    	 startDayOfMonth = year+"0"+month+"01";
		     }
		     else if (month >=10 && month <=12){
		    	 startDayOfMonth = year+""+month+"01";
		     }
		     else {
		    	 // A sum above 12 carries into the following years: month 11 plus 3 gives
		    	 // February of the next year.
		    	 year += (month-1)/12;
		    	 month = (month-1)%12+1;
		    	 startDayOfMonth = year+(month<10?"0":"")+month+"01";

		     }
	    	 return startDayOfMonth;
	     }
	 
	 private String getStartDayOfWeek(int durationValue){
		    
    	 // Only the date part of the computed Monday is kept.
    	 Date monday = getNextMonday(durationValue);
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		 String day = sdf.format(monday.getTime());
		 return day;
		
	 }
	 
	 
	/**
	 * DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so dayOfWeek is 0 for Sunday to 6 for
	 * Saturday. The result is the day shift to a Monday: 0 on Monday, -2 on Wednesday, and +1 on
	 * Sunday, which moves forward to the next day.
	 */
	private int getMondayPlus()
	{
	    Calendar cd = Calendar.getInstance();
	    int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK)-1;
 	    if (dayOfWeek == 1) 
	    {
	        return 0;
	    }
	    else 
	    {
	        return 1 - dayOfWeek;
	    }
	}
	/**
	 * Moves today by the Monday shift plus 7 days per value: on a Wednesday with value 1 this is
	 * -2 + 7 = 5 days ahead.
	 */
	public Date getNextMonday(int value){
	      int mondayPlus = getMondayPlus();

		  GregorianCalendar currentDate = new GregorianCalendar();
	      currentDate.add(GregorianCalendar.DATE,mondayPlus+(value*7));
	      Date monday = currentDate.getTime();
		  return monday;
	}

	 private String getStartDayOfQuarter(int durationValue){
	    	 Timestamp curTime =new Timestamp(System.currentTimeMillis());

			 String yearStr = getFormatDate(curTime,"yyyy");

		     String monthStr = getFormatDate(curTime,"MM");
		     int curMonth =Integer.parseInt(monthStr);
		     // Shifts the month by 3*(durationValue-1), then normalizes it into year and month.
		     // The next quarter after that month is taken, so month 5 with durationValue 1 gives
		     // July 1 of this year. Month 11 with durationValue 3 reaches 17, which is May of next
		     // year, giving July 1 of next year.
		     curMonth = curMonth+3*(durationValue-1);
		     
			 int year = Integer.parseInt(yearStr)+(curMonth-1)/12;
			 int month = (curMonth-1)%12+1;

			 String startDay = this.getStartDayOfNextQuarter(year,month);

		     return startDay;
	     }
	 
	 private String getFormatDate(Timestamp timestamp,String format){
		 // A fresh SimpleDateFormat per call avoids sharing one across threads, since
		 // SimpleDateFormat instances are not thread-safe.
		 SimpleDateFormat lformatDay = new SimpleDateFormat(format);
		 Date date = new Date(timestamp.getTime());
		 String formatDate = lformatDay.format(date); 
		 return formatDate;
	 }
	 

	 
     
	 private String getStartDayOfNextQuarter(int year,int curMonth){
	   	 
	   	 // Months 10 to 12, and any value outside 1 to 12, fall through to January 1 of the
	   	 // following year.
	   	 if (curMonth >=1 && curMonth <=3){
	       	 return year+"0401";
	   	 }
	   	 else if (curMonth >=4 && curMonth <=6){
	       	 return year+"0701";
	   	 }
	   	 else if (curMonth >=7 && curMonth <=9){
	       	 return year+"1001";
	   	 }
	   	 else{
	   		year++;
	       	return year+"0101";
	   	 }
	    }
	 
	 private synchronized Timestamp convertToTimestamp(String dateString)throws ParseException{
			// Parses in the default time zone, as getFormatDate formats, so text built there
			// converts back to the same instant.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date date = sdf.parse(dateString);
			return new Timestamp(date.getTime());
		}
	 

   	private static final Log log = LogFactory.getLog("MatrixLogic");
}
