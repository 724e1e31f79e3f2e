/*
 * Schedules jobs described by a CustomizedJobInfo. Both create methods build a JobDetail named by
 * getJobName and grouped under the info's id, and put that id in its JobDataMap. They register it,
 * through a new StdSchedulerFactory, with a SimpleTrigger that has no end time, a zero repeat
 * count and a zero interval. The start comes from getNextStartTime: it picks a base from the
 * duration unit, either the first day of a later year, quarter, month or week, or the current day,
 * hour or minute moved forward. It then adds the start value in minutes, passing dates as strings
 * in the yyyyMMdd HH:mm:ss pattern.
 */
package com.gallarel.engine.service.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.MFScheduleCustJob;
import com.gallarel.engine.service.event.MFScheduleProcessJob;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.scheduler.JobType;

/**
 * <p>Description: 自定义任务事件<p>
 * <p>time trigger builder</p>
 */
public class SchedulerHelper {
	
	/**
	 * Uses MFScheduleProcessJob as the job class and stores the info's id under the key
	 * schedulerId.
	 */
	public void createScheduledProcessJob(CustomizedJobInfo jobInfo) throws ParseException, SchedulerException{
		
		SchedulerFactory schedFact = new StdSchedulerFactory();
		Scheduler sched = schedFact.getScheduler();
		
		DurationUnitType dutType = jobInfo.getDurationUnitType();
		int durationValue = jobInfo.getDurationValue();
		String jobName = getJobName(jobInfo);
		String groupName = jobInfo.getId();
		JobDetail job = new JobDetail(jobName, groupName, MFScheduleProcessJob.class);
		JobDataMap map = new JobDataMap();
		
		//default value'schedulerId'
		map.put("schedulerId", jobInfo.getId());
		
		job.setJobDataMap(map);
		Timestamp startDate = getNextStartTime(dutType,durationValue, jobInfo.getStartUnitType(), jobInfo.getStartValue());
		Timestamp endTime =null;
		long repeatInterval =0; 
		int repeatCount =0;
		SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, startDate,endTime,repeatCount,repeatInterval);
		trigger.setDescription("自定义启动流程, groupName:"+groupName+",jobName:"+jobName);
		sched.scheduleJob(job, trigger);
	}
	/**
	 * 创建自定义事件
	 */
	public void createUserDefinedJob(CustomizedJobInfo jobInfo) throws ParseException, SchedulerException, ClassNotFoundException{
		// Same steps as createScheduledProcessJob, but the job class is MFScheduleCustJob and the
		// id goes under the key jobId.
		SchedulerFactory schedFact = new StdSchedulerFactory();
		Scheduler sched = schedFact.getScheduler();
		
		DurationUnitType dutType = jobInfo.getDurationUnitType();
		Class javaType = MFScheduleCustJob.class;
		String jobName = getJobName(jobInfo);
		String groupName = jobInfo.getId();
		JobDetail job = new JobDetail(jobName, groupName, javaType);
		JobDataMap map = new JobDataMap();
		map.put("jobId", jobInfo.getId());
		job.setJobDataMap(map);
		
		Timestamp startDate = getNextStartTime(dutType,jobInfo.getDurationValue(), jobInfo.getStartUnitType(), jobInfo.getStartValue());
		Timestamp endTime =null;
		long repeatInterval =0; 
		int repeatCount =0;
		SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, startDate,endTime,repeatCount,repeatInterval);
		trigger.setDescription("自定义事件, groupName:"+groupName+",jobName:"+jobName);
		sched.scheduleJob(job, trigger);
	}

    /**
     * @return the start time of the job
     */
    private Timestamp getNextStartTime(DurationUnitType durationType, int durationValue, DurationUnitType startType, double startValue) throws ParseException{
        String curDateStr = ""; 
       
        // Year, quarter, month and week bases are whole days at 00:00:01. Here durationValue
        // counts periods after the current one, as each helper computes it.
        if(durationType.getValue() == DurationUnitType.YEAR_TYPE){
           
            String preStr =  getStartDayOfYear(durationValue);
            curDateStr = preStr + " 00:00:01";
        }else if(durationType.getValue() == DurationUnitType.SEASON_TYPE){
           
            String preStr =  getStartDayOfQuarter(durationValue);
            curDateStr = preStr + " 00:00:01";
        }else if(durationType.getValue() == DurationUnitType.MONTH_TYPE){
           
            String preStr =  getStartDayOfMonth(durationValue);
            curDateStr = preStr + " 00:00:01";
        }else if(durationType.getValue() == DurationUnitType.WEEK_TYPE){
           
            String preStr =  getStartDayOfWeek(durationValue);
            curDateStr = preStr + " 00:00:01";
        }else if(durationType.getValue() == DurationUnitType.DAY_TYPE){
          
            //当前时间
            String preStr =  this.getCurrentDay();
            // For a daily duration, durationValue moves today's 00:00:01 forward in hours or
            // minutes, as startType says. Any other startType keeps 00:00:01. Example:
            // durationValue 2 with startType HOUR gives 02:00:01 today, before the start-value
            // shift below.
            curDateStr = preStr + " 00:00:01";
            //格式化
            Timestamp newDate = this.convertToTimestamp(curDateStr);
           
            if(startType.getValue() == DurationUnitType.HOUR_TYPE){
                newDate = new Timestamp(newDate.getTime()+durationValue*60*60*1000);
               
            }else if(startType.getValue() == DurationUnitType.MINUTE_TYPE){
                newDate = new Timestamp(newDate.getTime()+durationValue*60*1000);
            }            
            curDateStr = this.getFormatDate(newDate,"yyyyMMdd HH:mm:ss");

        }else if(durationType.getValue() == DurationUnitType.HOUR_TYPE){
          
            //当前时间
            String preStr =  this.getCurrentHour();
            // Truncates now to the hour, adds one second, then moves durationValue hours ahead. At
            // 14:37 with durationValue 1, the base is 15:00:01 today.
            curDateStr = preStr + ":00:01";
            //格式化
            Timestamp newDate = this.convertToTimestamp(curDateStr);
          
            newDate = new Timestamp(newDate.getTime()+durationValue*60*60*1000);                        
            curDateStr = this.getFormatDate(newDate,"yyyyMMdd HH:mm:ss");

        }else if(durationType.getValue() == DurationUnitType.MINUTE_TYPE){
          
            //当前时间
            String preStr =  this.getCurrentMinute();
            // Same at minute precision: at 14:37:20 with durationValue 5, the base is 14:42:01.
            curDateStr = preStr + ":01";
            //格式化
            Timestamp newDate = this.convertToTimestamp(curDateStr);
          
            newDate = new Timestamp(newDate.getTime()+durationValue*60*1000);                        
            curDateStr = this.getFormatDate(newDate,"yyyyMMdd HH:mm:ss");

        }
        
        Timestamp startDate = this.convertToTimestamp(curDateStr) ;
		long value = 0;
        // startValue is turned into whole minutes by startType (days times 1440, hours times 60,
        // minutes as they are), rounded, then added. For example, 1.5 with HOUR adds 90 minutes,
        // so 02:00:01 becomes 03:30:01. A startValue of zero or less, or another startType, adds
        // nothing.
        if(startValue >0){
         
            if(startType.getValue() == DurationUnitType.DAY_TYPE){
                value = Math.round(startValue*24*60);               
            }else if(startType.getValue() == DurationUnitType.HOUR_TYPE){
                value = Math.round(startValue*60);    
            }else if(startType.getValue() == DurationUnitType.MINUTE_TYPE){
                value = Math.round(startValue);
            }
            startDate = new Timestamp(startDate.getTime()+value*60*1000);  
        }
        return startDate;
    }

    /**
     * 获取当前的小时
     */
    private String getCurrentHour() {
        Timestamp curTime = new Timestamp(System.currentTimeMillis());
        // Keeps only date and hour so the caller can append ":00:01" and parse it with the full
        // pattern.
        String curHourStr = this.getFormatDate(curTime, "yyyyMMdd HH");
        return curHourStr;
    }
    
    /**
     * 获取当前的分钟
     */
    private String getCurrentMinute() {
        Timestamp curTime = new Timestamp(System.currentTimeMillis());
        String curMinuteStr = this.getFormatDate(curTime,"yyyyMMdd HH:mm");
        return curMinuteStr;
    }
    
    /**
     * 获取当前的天
     */
    private String getCurrentDay() {
        Timestamp curTime = new Timestamp(System.currentTimeMillis());
        String curDayStr = this.getFormatDate(curTime,"yyyyMMdd");
        return curDayStr;
    }
    
    private String getStartDayOfYear(int durationValue) {
       
        Timestamp curTime = new Timestamp(System.currentTimeMillis());        
        // Gives January 1st of the year durationValue years after the current one, as yyyyMMdd. A
        // value of 1 gives the first day of next year, and 0 the first day of this year.
        String yearStr = this.getFormatDate(curTime,"yyyy");
        int year = Integer.parseInt(yearStr);
        year = year+durationValue;       
        String startDayOfYear = year+"0101";
        return startDayOfYear;
    }

    private String getStartDayOfMonth(int durationValue) {
      
        Timestamp curTime = new Timestamp(System.currentTimeMillis());        
        String yearStr = this.getFormatDate(curTime,"yyyy");
        int year = Integer.parseInt(yearStr);
        
        String monthStr = this.getFormatDate(curTime,"MM");
        int month = Integer.parseInt(monthStr);
        String startDayOfMonth = "";
        // Months below 10 get a leading zero to keep the yyyyMMdd width. For example, current
        // month 4 plus 1 gives yyyy0501. A result past 12 carries into the following years: 11 plus 3
        // gives February 1st of the next year.
        month = month+durationValue;  
       
        if(month<10){
            startDayOfMonth = year +"0"+month +"01";
        }else if(month >=10 && month<=12){
            startDayOfMonth = year+""+month +"01";
        }else{
            // Carry past December: current month 11 plus 14 gives 25, so (25-1)/12 adds two years
            // and (25-1)%12+1 gives month 1, January 1st two years ahead.
            year = year+(month-1)/12;
            month = (month-1)%12+1;
            startDayOfMonth = year+(month<10?"0":"")+month +"01";
        }
        return startDayOfMonth;       
    }
    
    private String getStartDayOfWeek(int durationValue) {        
        Date monday = getNextMonday(durationValue);
        // Only the date of the Monday is kept; its time of day is dropped, and the caller appends
        // 00:00:01.
        String day =  new SimpleDateFormat("yyyyMMdd").format(monday.getTime());
       
        return day;        
    }


    private int getMondayPlus() {
        Calendar cd = Calendar.getInstance();
        //获得今天是一周的第几天，星期日是第一天，星期一是第二天......
        int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1;
        //减1后星期一为1
        if (dayOfWeek == 1) {
            return 0;
        } else {
            // Steps back to this week's Monday: Wednesday gives 1 - 3 = -2 and Saturday gives -5.
            // Sunday gives +1, so on a Sunday the Monday used is the next day.
            return 1 - dayOfWeek;
        }
    }

public Date getNextMonday(int value) {
        //距本周一的天数
        int mondayPlus = getMondayPlus();
        
        GregorianCalendar currentDate = new GregorianCalendar();
        // That Monday plus value whole weeks, so value 1 gives next week's Monday. The calendar
        // keeps the current time of day.
        currentDate.add(GregorianCalendar.DATE, mondayPlus+value*7);
        Date monday = currentDate.getTime();
       
        return monday;
    }
    
    private String getStartDayOfQuarter(int durationValue) {
        //当前时间
        Timestamp curTime = new Timestamp(System.currentTimeMillis());        
        String yearStr = this.getFormatDate(curTime, "yyyy");
        
        //当前月份
        String monthStr = this.getFormatDate(curTime, "MM");
        
        //按周期数向后推移季度
        int curMonth = Integer.parseInt(monthStr)+3*(durationValue-1);
        //如果curMonth>12则转到下一年
        int year = Integer.parseInt(yearStr) + (curMonth-1)/12;
        // Example: current month 5 with durationValue 2 gives 8 and so October 1st this year.
        // Month 11 with durationValue 2 gives 14, which becomes month 2 of next year and so April
        // 1st of next year.
        int month = (curMonth-1)%12+1;
      
        String startDay = this.getStartDayOfNextQuarter(year,month);
        return startDay;
    }

    /**
     * 格式化时间
     */
    private String getFormatDate(Timestamp timestamp,String format) {
      
        // A new formatter is made per call, in the JVM default time zone, the same zone
        // convertToTimestamp parses in.
        SimpleDateFormat lformatDay = new SimpleDateFormat(format);
        Date date = new Date(timestamp.getTime());
        String formatDate = lformatDay.format(date);
        return formatDate;
    }
    

    /**
     * Maps a month to the first day of the following quarter. Months 10 to 12, and any value
     * outside 1 to 9, roll to January 1st of year + 1.
     */
    private String getStartDayOfNextQuarter(int year ,int curMonth) {
       if(curMonth >=1 && curMonth <=3){
           String startDayOfQuarter = "";
           startDayOfQuarter = year +"0401";
           return startDayOfQuarter;
           
       }else if(curMonth >=4 && curMonth <=6){
           String  startDayOfQuarter = "";
           startDayOfQuarter = year +"0701";
           return startDayOfQuarter;
           
       }else if(curMonth >=7 && curMonth <=9){
           String  startDayOfQuarter = "";
           startDayOfQuarter = year +"1001";
           return startDayOfQuarter;
           
       }else{
           year = year+1;
           String  startDayOfQuarter = "";
           startDayOfQuarter = year +"0101";
           return startDayOfQuarter;
           
       }     
    }

    
    private synchronized Timestamp convertToTimestamp(String dateString)
    throws ParseException
{
		// Every string built above must match this pattern, or the ParseException propagates out
		// of the create methods.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		java.util.Date date = sdf.parse(dateString);
		return new Timestamp(date.getTime());
}
	
	
	
	public String getJobName(CustomizedJobInfo jobInfo){
		// Prefix ScheduledProcess for process-creation jobs and CustomizedJobInfo for any other
		// type, followed by the info's creation event time.
		if(jobInfo.getJobType().getValue() == JobType.CREATEPROCESS_TYPE){
			return "ScheduledProcess"+jobInfo.getCreateEventTime();
		}else{
			return "CustomizedJobInfo"+jobInfo.getCreateEventTime();
		}
		
	}
	public String getGroupName(CustomizedJobInfo jobInfo){
		// The same id the create methods use as the group name.
		return jobInfo.getId();
		
	}
    
    private static final Log log = LogFactory.getLog("MatrixEvent");
}
