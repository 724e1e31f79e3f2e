/*
 * Holds the definition of one statistics dashboard: naming and publishing state, its kind, how its
 * value and its total are obtained, the permitted and alert ranges, its catalog, timer and display
 * settings. The value and the total each come either from a static string or from a linked
 * StatisticsIndicator, chosen by a ValueType. The value mode starts as DYNAMIC, while the total
 * mode starts null. Range bounds, the static value and the total are stored as strings. The
 * ...Double methods turn them into numbers and return 0 for null, blank or unparsable text.
 */
package com.gallarel.engine.statistics.model;

import java.sql.Timestamp;

public class StatisticsDashboard {
	private String id;// 统计仪表盘Id
	private String name;// 仪表盘名称
	private String alias;// 仪表盘的别名
	private String description;//仪表盘的描述
	/**
	 * Integer wrapper, so an unset flag reads as null rather than 0.
	 */
	private Integer isPublished;//是否已发布

	private DashboardType type;  //仪表盘类型 1:数值 2:百分比
	/**
	 * Starts as DYNAMIC for every new dashboard; totalValueType below has no default and starts
	 * null.
	 */
	private ValueType valueType = ValueType.DYNAMIC;    //取值模式
	private String valueValue;	//静态值时
	private StatisticsIndicator valueIndicator;	//动态值时 关联的指标
	
	private ValueType totalValueType;    //总量的取值模式
	private String totalValue;	//静态值时
	private StatisticsIndicator totalIndicator;	//动态值时 关联的指标
	
	/**
	 * Kept as strings so a missing bound can be stored as null or blank; each has a matching
	 * ...Double getter that converts it.
	 */
	private String permitMinValue; //允许范围最小值  数字
	private String permitMaxValue; //允许范围最大值  数字
	private String alertMinValue; //警告范围最小值  数字
	private String alertMaxValue; //警告范围最大值  数字
	
	private String catalogId;//仪表盘所在目录id
	private Timestamp lastModifiedDate;//最近修改时间
	
	/**
	 * Null until setTimer is called; the dashboard holds the same DashboardTimer object it was
	 * given.
	 */
	private DashboardTimer timer;

    /**
     * Holds the code string itself, not a DashboardDisplayType; DashboardDisplayType.valueToType
     * turns one of the listed codes into an instance and throws Error for any other string.
     */
    private String displayType;//看板显示类型 DEFAULT BLACK WHITE RED BLUE
    /**
     * Primitive ints, so largePart and smallPart both start at 0.
     */
    private int largePart;
    private int smallPart;
	
	public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            name要设置的
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            id要设置的
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public Integer getIsPublished() {
		return isPublished;
	}

	/**
	 * @param isPublished
	 *            isPublished要设置的
	 */
	public void setIsPublished(Integer isPublished) {
		this.isPublished = isPublished;
	}
	
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            alias要设置的
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getAlertMaxValue() {
		return alertMaxValue;
	}

	/**
	 * @param alertMaxValue
	 *            alertMaxValue要设置的
	 */
	public void setAlertMaxValue(String alertMaxValue) {
		this.alertMaxValue = alertMaxValue;
	}
	
	public String getAlertMinValue() {
		return alertMinValue;
	}

	/**
	 * @param alertMinValue
	 *            alertMinValue要设置的
	 */
	public void setAlertMinValue(String alertMinValue) {
		this.alertMinValue = alertMinValue;
	}
	
	public String getPermitMaxValue() {
		return permitMaxValue;
	}

	/**
	 * @param permitMaxValue
	 *            permitMaxValue要设置的
	 */
	public void setPermitMaxValue(String permitMaxValue) {
		this.permitMaxValue = permitMaxValue;
	}
	
	public String getPermitMinValue() {
		return permitMinValue;
	}

	/**
	 * @param permitMinValue
	 *            permitMinValue要设置的
	 */
	public void setPermitMinValue(String permitMinValue) {
		this.permitMinValue = permitMinValue;
	}
	
	public StatisticsIndicator getTotalIndicator() {
		return totalIndicator;
	}

	/**
	 * @param totalIndicator
	 *            totalIndicator要设置的
	 */
	public void setTotalIndicator(StatisticsIndicator totalIndicator) {
		this.totalIndicator = totalIndicator;
	}
	
	public String getTotalValue() {
		return totalValue;
	}

	/**
	 * @param totalValue
	 *            totalValue要设置的
	 */
	public void setTotalValue(String totalValue) {
		this.totalValue = totalValue;
	}
	
	public ValueType getTotalValueType() {
		return totalValueType;
	}

	/**
	 * @param totalValueType
	 *            totalValueType要设置的
	 */
	public void setTotalValueType(ValueType totalValueType) {
		this.totalValueType = totalValueType;
	}
	
	public DashboardType getType() {
		return type;
	}

	/**
	 * @param type
	 *            type要设置的
	 */
	public void setType(DashboardType type) {
		this.type = type;
	}
	
	public StatisticsIndicator getValueIndicator() {
		return valueIndicator;
	}

	/**
	 * @param valueIndicator
	 *            valueIndicator要设置的
	 */
	public void setValueIndicator(StatisticsIndicator valueIndicator) {
		this.valueIndicator = valueIndicator;
	}
	
	public ValueType getValueType() {
		return valueType;
	}

	/**
	 * @param valueType
	 *            valueType要设置的
	 */
	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}
	
	public String getValueValue() {
		return valueValue;
	}

	/**
	 * @param valueValue
	 *            valueValue要设置的
	 */
	public void setValueValue(String valueValue) {
		this.valueValue = valueValue;
	}
	/**
	 * Reads only the static valueValue and never consults valueIndicator or valueType. Example:
	 * "12.5" gives 12.5, while "abc" gives 0, the same result as a real "0".
	 */
	public double getValueDouble(){
		double value=0;
		// Null or blank text skips parsing and keeps the 0 default.
		if(getValueValue()!=null&&getValueValue().trim().length()>0){
			// A parse failure is caught and ignored, leaving value at 0.
			try{
			value=Double.parseDouble(getValueValue());
			}catch(Exception e){
				
			}
		}
		return value;
	}
	/**
	 * Same conversion as getValueDouble, applied to permitMinValue; an unset bound and a bound of
	 * "0" both give 0, so the result alone cannot tell them apart.
	 */
	public double getPermitMinValueDouble(){
		double minValue=0;
		if(getPermitMinValue()!=null&&getPermitMinValue().trim().length()>0){
			try{
				minValue=Double.parseDouble(getPermitMinValue());
			}catch(Exception e){
				
			}
		}
		return minValue;
	}
	/**
	 * Same conversion for permitMaxValue; null, blank or unparsable text gives 0.
	 */
	public double getPermitMaxValueDouble(){
		double maxValue=0;
		if(getPermitMaxValue()!=null&&getPermitMaxValue().trim().length()>0){
			try{
				maxValue=Double.parseDouble(getPermitMaxValue());
			}catch(Exception e){
				
			}
		}
		return maxValue;
	}
	/**
	 * Same conversion for alertMinValue; null, blank or unparsable text gives 0.
	 */
	public double getAlertMinValueDouble(){
		double minValue=0;
		if(getAlertMinValue()!=null&&getAlertMinValue().trim().length()>0){
			try{
				minValue=Double.parseDouble(getAlertMinValue());
			}catch(Exception e){
				
			}
		}
		return minValue;
	}
	/**
	 * Same conversion for alertMaxValue; null, blank or unparsable text gives 0.
	 */
	public double getAlertMaxValueDouble(){
		
		double maxValue=0;
		if(getAlertMaxValue()!=null&&getAlertMaxValue().trim().length()>0){
			try{
				maxValue=Double.parseDouble(getAlertMaxValue());
			}catch(Exception e){
				
			}
		}
		return maxValue;
	}
	/**
	 * Converts totalValue only and consults neither totalIndicator nor totalValueType, so a
	 * dynamic total still gives 0 here unless totalValue also holds number text.
	 */
	public double getTotalDouble(){
		double value=0;
		if(getTotalValue()!=null&&getTotalValue().trim().length()>0){
			try{
			value=Double.parseDouble(getTotalValue());
			}catch(Exception e){
				
			}
		}
		return value;
	}
	
	/**
	 * @return catalogId
	 */
	public String getCatalogId() {
		return catalogId;
	}

	/**
	 * @param catalogId
	 *            catalogId要设置的
	 */
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	
	/**
	 * @return lastModifiedDate
	 */
	public Timestamp getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param lastModifiedDate
	 *            lastModifiedDate要设置的
	 */
	public void setLastModifiedDate(Timestamp lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	/**
	 * @return timer
	 */
	public DashboardTimer getTimer() {
		return timer;
	}

	/**
	 * @param timer
	 *            timer要设置的
	 */
	public void setTimer(DashboardTimer timer) {
		this.timer = timer;
	}

    public int getLargePart() {
        return largePart;
    }

    public void setLargePart(int largePart) {
        this.largePart = largePart;
    }

    public int getSmallPart() {
        return smallPart;
    }

    public void setSmallPart(int smallPart) {
        this.smallPart = smallPart;
    }

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}
}
