package com.jalbebex.framework.voice.alexa.interfaces;

import java.util.ArrayList;

/**
 * The directives of one voice-cloud reply, in the order they arrived. An empty list means the
 * cloud answered with no directive (HTTP 204).
 */
public class AvsResponse extends ArrayList<AvsItem> {
}
