/*
 * Substitutes ${name} placeholders in text with values from a DataStruct. translateVariables
 * handles both a text that is exactly one placeholder and free text with many.
 * translateSingleVariable looks up a bare key. The connection helper reads isGetConnByRequest to
 * decide on per-thread caching.
 */
package com.gallarel.engine.util;

import com.gallarel.api.MFException;
import com.gallarel.engine.foundation.domain.DataStruct;

import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EngineUtil {
    public EngineUtil(){
    }

    public static void main(String args[]){

    }

    public static String translateVariables(String s,DataStruct input) throws MFException{


        log.debug("translateVariables been called, origin Str is: "+ s);

        if(s==null)
            return null;

        String temp=s.trim();
        // When the whole trimmed text is one placeholder with no further '$', the method returns
        // the value's text. It returns "" when input is null or the name is absent. "${a}${b}" has
        // a second '$', so it takes the loop below.
        if(temp.startsWith("${")&&temp.endsWith("}")&&(temp.indexOf('$',1)==-1)){
        	if(input!=null && input.getAsActualType(temp.substring(2,temp.length()-1))!=null){
        		return input.getAsActualType(temp.substring(2,temp.length()-1)).toString();
            }else{
            	return "";
            }
        }else{
            // Each pass rebuilds s around the first "${" and the next "}" after it, then rescans
            // from the start, so a substituted value that holds a placeholder is expanded in turn.
            // "Hi ${n}!" with n="Bob" gives "Hi Bob!", and an absent n gives "Hi !". An unclosed
            // "${" ends the loop and stays in the text.
            while(true){
            	int x=s.indexOf("${");
                int y=s.indexOf("}", x);

                if(x==-1 || y==-1){
                	break;
                }

                String var=s.substring(x + 2, y);
                String t=null;
                if(input!=null && input.getAsActualType(var)!=null){

	               // type 5 is a date/time value
	               if( input.getType(var)==5){
	                 SimpleDateFormat df = null;
	                 df = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
	                 t= df.format(input.getDate(var));
	               }else{
	                  t=input.getAsActualType(var).toString();
	               }

	            }

                if(t!=null){
                  s=s.substring(0,x)+t+s.substring(y+1);
                }else{
                  s=s.substring(0,x)+s.substring(y+1);
                }

           }

            if(input!=null)
             log.debug("input key is: " + input.getMemberNames());

            log.debug("the value after translateVariables  is: " + s);

            return s;
        }
    }

    /**
     * Unlike translateVariables, a null input, a null key or an absent value gives null, not "".
     * The key is trimmed before lookup.
     */
    public static String translateSingleVariable(String key,DataStruct input) throws MFException{
        if(input==null){
            log.debug("translateSingleVariable been called, origin Str is: "+ key+", the input is null");
            return null;
        }
        log.debug("translateSingleVariable been called, origin Str is: "+ key+", the input is:"+ input.getMemberNames());

        if(key==null){
        	return null;
        }

        String temp=key.trim();

        String value=null;

        if(input.getAsActualType(temp)!=null){
        	value=input.getAsActualType(temp).toString();
        }
        log.debug("input key is: " + input.getMemberNames());
        log.debug("the value after translateVariables  is: " + value);

        return value;
    }

    /**
     * Always true, so DBHelper always takes its per-thread caching branches.
     */
    public static boolean isGetConnByRequest() {
        return true;
    }

  private static final Log log = LogFactory.getLog("MatrixLogic");

}
