/*
 * Wraps a name into lines of at most 12 width units, counting characters matched by the chinese
 * pattern as 2 and all others as 1; main only runs three samples.
 */
package com.gallarel.engine.foundation.domain;

import java.util.ArrayList;
import java.util.List;

public class TestCls {
	public static void main(String[] args) {
		String name = "测试测试测试测试测试";
		splitActName(name);
		name = "测试测试测试测";
		splitActName(name);
		name = "测试测试测试";
		splitActName(name);
		System.out.println("");
	}
	
	public static List splitActName(String name){ 
		int length = name.length();
		int lineLength = 0;
		//每行最大长度，中文字符按2计
		int spaceSize = 12;
		//中文判定
		String chinese = "[Α-￥]";
		String character;
		List strs = new ArrayList();
		StringBuffer lineStr = new StringBuffer();
		for(int i=0;i<length;i++){
			character = name.substring(i,i+1);
			if(character.matches(chinese))
				lineLength+=2;
			else
				lineLength+=1;
			if(i==length-1&&lineLength<=spaceSize){
				lineStr.append(character);
				strs.add(lineStr.toString());
			}
			else if(lineLength>spaceSize){
				// The overflowing character moves to a new line. For 测试测试测试测, the seventh
				// character brings the width to 14, so the first six form one line, and the last
				// character starts a second line that is added at once because it is final.
				strs.add(lineStr.toString());
				lineStr=new StringBuffer();
				// Starts the new line with the width of the carried-over character.
				lineLength = character.matches(chinese) ? 2 : 1;
				lineStr = new StringBuffer(); 
				lineStr.append(character); 
				if(i==length-1){
					strs.add(lineStr.toString());
				}
			}
			else{ 
				lineStr.append(character); 
			}
		}
		return strs;
	}

}
