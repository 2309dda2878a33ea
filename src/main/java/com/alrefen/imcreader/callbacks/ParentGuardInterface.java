/*
 * Empty marker interface that declares no methods, so implementing it adds no behaviour.
 */
package com.alrefen.imcreader.callbacks;

public interface ParentGuardInterface {

}
