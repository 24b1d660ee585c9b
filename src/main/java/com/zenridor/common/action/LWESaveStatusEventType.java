/*
 * Kinds of save-status event; UPDATE is the only one.
 */
package com.zenridor.common.action;

public enum LWESaveStatusEventType {
    UPDATE
}
