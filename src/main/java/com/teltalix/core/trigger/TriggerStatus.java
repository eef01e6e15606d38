/*
 * Handler outcome: CONSUMED when the handler acted on the URL, CONTINUE otherwise.
 */
package com.teltalix.core.trigger;

public enum TriggerStatus {
    CONTINUE,
    CONSUMED
}
