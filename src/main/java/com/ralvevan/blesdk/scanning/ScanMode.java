package com.ralvevan.blesdk.scanning;

/**
 * Scanning Modes with different scan parameters for the respective modes.
 * <p>
 * These parameters affect how fast and when the scan starts and how long the scan runs.
 * </p>
 */
enum ScanMode {

	/**
	 * AGGRESSIVE's idle timeout of 480000 with an interval of 1000 is 480 intervals. SLEEPY and
	 * IDLE differ only in idle timeout.
	 */
	AGGRESSIVE(30000, 1000, 480000),
	MODERATE(7000, 7000, 1200000),
	LAZY(7000, 13000, 1800000),
	SLEEPY(7000, 23000, 2700000),
	IDLE(7000, 23000, 3600000);

	final long scanWindow;
	final long interval;
	final long idleTimeout;

	ScanMode(long scanWindow, long interval, long idleTimeout) {
		this.scanWindow = scanWindow;
		this.interval = interval;
		this.idleTimeout = idleTimeout;
	}

	/**
	 * IDLE maps to itself, so stepping down stops there; AGGRESSIVE reaches IDLE after four calls.
	 */
	ScanMode getSlower() {
		switch (this) {
			case AGGRESSIVE:
				return MODERATE;
			case MODERATE:
				return LAZY;
			case LAZY:
				return SLEEPY;
			case SLEEPY:
				return IDLE;
			case IDLE:
				return IDLE;
			default:
				return this;
		}

	}

	/**
	 * Always returns AGGRESSIVE, whatever the current mode.
	 */
	ScanMode getFastest() {
		return AGGRESSIVE;
	}

}
