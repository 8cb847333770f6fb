/*
 * Stand-in for the outside communication library's LoadResultList: the target URIs a loaded model yields.
 */
package com.vd.communication.data;

import java.net.URI;
import java.util.ArrayList;

public class LoadResultList extends ArrayList<URI> {
}
