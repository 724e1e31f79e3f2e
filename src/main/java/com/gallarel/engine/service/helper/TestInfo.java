/*
 * A standalone main that evaluates a Python expression through Jython with flowEnable bound to
 * "abcde".
 */
package com.gallarel.engine.service.helper;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class TestInfo {
    public static void main(String[] args){
    	String s = "flowEnable.find('a')>=0" ;
        PythonInterpreter interpreter = new PythonInterpreter();
        interpreter.set("flowEnable", "abcde") ;
        PyObject pyResult = interpreter.eval(s);   
        // The PyObject result is converted to a Java Boolean, which is true here since 'a' is at
        // index 0.
        Boolean result = (Boolean) pyResult.__tojava__(Boolean.class);
        System.out.println("Result after conversion: " + result);
        System.out.println("---result is:"+result.booleanValue());

    }
}
