/*
 * Logging stubs: both methods discard their message, so nothing is printed.
 */
package com.jalbebex.framework.voice.speechutils;

public class Log {

    public static void i(String str){

    }
    public static void e(String str){

    }
}
