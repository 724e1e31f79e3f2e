/*
 * Bean for one term of a condition, combining a variable name, an operator code and a compared
 * value with optional logic and parenthesis settings. Every numeric setting is an Integer wrapper,
 * so any of them may be null until set. This class checks neither their ranges nor how terms
 * combine. Expression does not override equals or hashCode, so sets that hold terms, such as the
 * conditions of DimensionSubitem, compare them by identity.
 */
package com.gallarel.engine.statistics.model;

public class Expression {
	private String id;// 表达式ID
	private Integer logicSymbol;// 逻辑关系
	/**
	 * Stored as an Integer with no range check; leftParenthesis and rightParenthesis are
	 * independent fields, and nothing here keeps them balanced across terms.
	 */
	private Integer leftParenthesis;// 左括号
	private String variableEnglishName;// 变量名称
	private Integer valueType; //取值模式
	/**
	 * A bare Integer code; this class accepts any value, including null.
	 */
	private Integer operator;// 操作符
	/**
	 * Kept as text whatever valueType holds; no parsing or conversion happens in this class.
	 */
	private String value;// 值
	private Integer rightParenthesis;// 右括号
	/**
	 * Plain string link to the owner; no object reference is kept, so resolving it is left to
	 * other code.
	 */
	private String  indicatorId;//表达式所属的指标或子项Id
	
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
	
	public Integer getLogicSymbol() {
		return logicSymbol;
	}

	/**
	 * @param logicSymbol
	 *            logicSymbol要设置的
	 */
	public void setLogicSymbol(Integer logicSymbol) {
		this.logicSymbol = logicSymbol;
	}
	
	public Integer getLeftParenthesis() {
		return leftParenthesis;
	}

	/**
	 * @param leftParenthesis
	 *            leftParenthesis要设置的
	 */
	public void setLeftParenthesis(Integer leftParenthesis) {
		this.leftParenthesis = leftParenthesis;
	}
	
	public String getVariableEnglishName() {
		return variableEnglishName;
	}

	/**
	 * @param variableEnglishName
	 *            variableEnglishName要设置的
	 */
	public void setVariableEnglishName(String variableEnglishName) {
		this.variableEnglishName = variableEnglishName;
	}
	
	public Integer getOperator() {
		return operator;
	}

	/**
	 * @param operator
	 *            operator要设置的
	 */
	public void setOperator(Integer operator) {
		this.operator = operator;
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            value要设置的
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public Integer getRightParenthesis() {
		return rightParenthesis;
	}

	/**
	 * @param rightParenthesis
	 *            rightParenthesis要设置的
	 */
	public void setRightParenthesis(Integer rightParenthesis) {
		this.rightParenthesis = rightParenthesis;
	}

	/**
	 * @return indicatorId
	 */
	public String getIndicatorId() {
		return indicatorId;
	}

	/**
	 * @param indicatorId
	 *            indicatorId要设置的
	 */
	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
	}

	/**
	 * @return valueType
	 */
	public Integer getValueType() {
		return valueType;
	}

	/**
	 * @param valueType
	 *            valueType要设置的
	 */
	public void setValueType(Integer valueType) {
		this.valueType = valueType;
	}
	
}
