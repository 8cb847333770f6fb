/*
 * Stand-in for the outside communication library's TransformationRequest: no member of it is called.
 */
package com.vd.communication.data;

import java.io.Serializable;

public class TransformationRequest implements Serializable {
}
