/*
 * A mutable duration stored as float seconds, with static factories, a non-mutating Add and
 * in-place setters.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Locale;

/**
 * A length of time, held in seconds.
 */
public class TimeSpan implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A float holds whole seconds exactly only up to 2^24, about 194 days; beyond that, single
	 * seconds are lost.
	 */
	private float seconds;

	public TimeSpan() {
		this(0f);
	}

	public TimeSpan(float seconds) {
		this.seconds = seconds;
	}

	public static TimeSpan FromSeconds(double seconds) {
		return new TimeSpan((float) seconds);
	}

	public static TimeSpan FromHours(double hours) {
		// Example: 1.5 hours gives 5400 seconds.
		return new TimeSpan((float) (hours * 3600));
	}

	/** The sum as a new TimeSpan; both operands stay as they are. */
	public TimeSpan Add(TimeSpan other) {
		return new TimeSpan(seconds + other.seconds);
	}

	/**
	 * Changes this instance in place, unlike Add, so every holder of a shared TimeSpan sees the
	 * change.
	 */
	public void addSeconds(float s) {
		seconds += s;
	}

	public void setTotalSeconds(double s) {
		seconds = (float) s;
	}

	public float TotalSeconds() {
		return seconds;
	}

	public float TotalHours() {
		return seconds / 3600f;
	}

	/** Whole hours. */
	public int Hours() {
		// The cast truncates toward zero, so a negative span gives negative parts.
		return (int) (seconds / 3600);
	}

	/** The minutes past the whole hours, 0-59. */
	public int Minutes() {
		// The cast applies to the remainder before the integer division: 3725 s gives 3725 % 3600
		// = 125, and 125 / 60 = 2.
		return (int) (seconds % 3600) / 60;
	}

	/** "HH:MM", e.g. 5430 s gives "01:30". */
	public String toStringDisplay() {
		// Hours are not capped at 24, so 90000 s prints "25:00"; Locale.US fixes the digits to
		// ASCII.
		return String.format(Locale.US, "%02d:%02d", Hours(), Minutes());
	}

	@Override
	public String toString() {
		return toStringDisplay();
	}
}
