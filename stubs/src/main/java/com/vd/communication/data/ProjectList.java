/*
 * Stand-in for the outside communication library's ProjectList, which cannot be had here: the projects, project id to name.
 */
package com.vd.communication.data;

import java.util.TreeMap;

public class ProjectList extends TreeMap<Long, String> {
}
