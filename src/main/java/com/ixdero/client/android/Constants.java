/*
 * Shared constants; MeetingType separates on-demand from scheduled meetings.
 */
package com.ixdero.client.android;

public class Constants {
    public enum MeetingType {
        ONDEMAND, SCHEDULED
    }
}
