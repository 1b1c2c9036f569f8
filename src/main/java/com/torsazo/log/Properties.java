package com.torsazo.log;

import java.util.HashMap;

/**
 * Extra key-value data attached to an event.
 */
public class Properties extends HashMap<String, Object> {
}
