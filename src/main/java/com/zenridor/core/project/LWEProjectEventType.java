/*
 * Kinds of project event; CLOSE is the only one.
 */
package com.zenridor.core.project;

public enum LWEProjectEventType {
    CLOSE
}
