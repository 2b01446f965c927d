package fi.dallatra.ape.shift;

/**
 * The shift of the KPN main screen, kept in shift_kpn.dat apart from ShiftStatistics' shift.
 */
public class ShiftStateKPN extends ShiftState {

	private static final long serialVersionUID = 1L;
}
