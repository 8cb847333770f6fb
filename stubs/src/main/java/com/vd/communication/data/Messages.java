/*
 * Stand-in for the outside communication library's Messages, which cannot be had here: message texts.
 */
package com.vd.communication.data;

import java.util.ArrayList;

public class Messages extends ArrayList<String> {
}
