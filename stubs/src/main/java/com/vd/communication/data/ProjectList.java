/*
 * Stand-in for the outside communication library's ProjectList: the projects, project id to name.
 */
package com.vd.communication.data;

import java.util.TreeMap;

public class ProjectList extends TreeMap<Long, String> {
}
