// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) failed-read event.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
