/*
 * Compiles one fixed comparison string with a default JEXL engine, evaluates it against an empty
 * MapContext, so it can use no variables, and prints the resulting value after a marker prefix on
 * standard output.
 */
package com.gallarel.engine.service.helper;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class TestMain {
    public static void main(String[] args) {
        String s = "123.445 <= 1000b";
        //Create a context
        JexlContext jc = new MapContext();

        //Now evaluate the expression, getting the result
        JexlEngine jexl = new JexlBuilder().create();
        JexlExpression e = jexl.createExpression(s);
        Object result = e.evaluate(jc);
        System.out.println("============= the result is:" + result);
    }
}
