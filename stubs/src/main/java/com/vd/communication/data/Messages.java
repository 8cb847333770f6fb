/*
 * Stand-in for the outside communication library's Messages: message texts.
 */
package com.vd.communication.data;

import java.util.ArrayList;

public class Messages extends ArrayList<String> {
}
