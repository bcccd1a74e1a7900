/*
 * Evaluates a JavaScript function expression with the nashorn script engine, casts the result to a
 * Java BiFunction, and applies it to consecutive groups of a flat argument list, printing each
 * result. For example, main passes the list 1, 2 with arity 2, which forms one group and prints
 * the result of 1 - 2.
 */
package com.telvizo.copynumber.functional;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Scripts {

    public Scripts()
    {

    }

    public static void ApplyVoidLambda(String lambda, int functionArity, List<Object> list) throws ScriptException {

        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("nashorn");



        int totalArgCount = list.size();

        // A list size that is not a whole number of groups is rejected before any script runs, so
        // five elements with arity 2 fail, and an arity of zero makes the modulo throw
        // ArithmeticException.
        if(  totalArgCount % functionArity != 0 ) throw new IllegalArgumentException("wrong number of arguments to lambda");

        // Wrapping the text in this constructor makes the script return an object that implements
        // the Java interface, which the cast below depends on.
        String javascriptContext = "new java.util.function.BiFunction(%s)";

        String lambdaScript = String.format(javascriptContext,lambda);



        BiFunction<Object,Object,Object> function =

                (BiFunction<Object,Object,Object>) engine.eval(lambdaScript);

                for(int i =0; i<totalArgCount;i+=functionArity)
                {
                    List<Object> argsSubList = list.subList(i,i+functionArity);
                    System.out.println(function.apply(argsSubList.get(0),argsSubList.get(1)));
                }


    }

    public static void main (String args[])
    {
        List<Object> list = new ArrayList<Object>();
        list.add(1);
        list.add(2);
        try {
            ApplyVoidLambda("function(a,b) a-b",2,list);
            new Scripts();
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }

}
