/*
 * Holds only an enum naming three audio encodings, with no factory methods.
 */
package com.jalbebex.framework.voice.speechutils;

public class MediaFormatFactory {

    public enum Type {
        AAC, AMR, FLAC
    };
}
