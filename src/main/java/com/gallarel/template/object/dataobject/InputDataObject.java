package com.gallarel.template.object.dataobject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Request carrier: a command, a session id and a key-to-value map for the data.
 */
public class InputDataObject implements Serializable {

	private String command;
	
	private String sessionId;
	
	private HashMap dataMap;
	
	public InputDataObject() {
		dataMap = new HashMap();
	}
	
	/**
	 * 得到命令.
	 * @return 返回命令
	 */
	public String getCommand(){
		return command;
	}
	
	/**
	 * 设置命令
	 * @param cmd 命令
	 */
	public void setCommand(String cmd){
		command = cmd;
	}
	
	/**
	 * 得到SessionId.
	 * @return 返回SessionId
	 */
	public String getSessionId(){
		return sessionId;
	}
	
	/**
	 * 设置SessionId.
	 * @param sessionId sessionId
	 */
	public void  setSessionId(String sessionId){
		this.sessionId = sessionId;
	} 

	/**
	 * 得到数据对象存储的数据.
	 * @param key 关键字
	 * @return 返回数据
	 */
	public Object getInputDataObject(String key){
		return dataMap.get(key);
	}
	
	/**
	 * 增加数据对象存储的数据.
	 * @param key 关键字
	 * @param obj 数据 对象
	 */
	public void addInputDataObject(String key, Object obj){
		// Null keys or values are dropped silently, so the map never holds null and a get
		// returning null means the key was never added.
		if(key == null || obj == null) {
			return;
		}else{
			dataMap.put(key, obj);
		}
	}
	
	/**
	 * 得到字符串数据
	 * @param key 关键字
	 * @return 返回字符串
	 */
	public String getInputDataStr(String key){
		Object obj = dataMap.get(key);
		if(obj != null){
			// Throws ClassCastException if the key was filled with a non-String through
			// addInputDataObject.
			return (String)obj;
		}else{
			// A missing key reads as "" rather than null.
			return "";
		}
	}
	
	/**
	 * 增加字符串数据
	 * @param key 关键字
	 * @param str 字符串数据
	 */
	public void addInputDataStr(String key, String str){
		if(key == null || str == null) {
			return;
		}else{
			dataMap.put(key, str);
		}
	}
	
}
