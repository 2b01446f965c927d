/*
 * An enum of car body types, each with a display label, the name of its drawable, its load count
 * and whether it is shown.
 */
package fi.dallatra.ape.kpn;

/**
 * The car's body type. The ordinal is stored in the preferences, the database and the travel
 * XML, so new types go to the end.
 */
public enum CarType {
	NUPPI4("Nuppi 4-akselinen", "cartype_nuppi4", 1, true),
	NUPPI_KASETTI("Nuppi + kasetti", "cartype_nuppi_kasetti", 2, true),
	LAVETTI("Lavetti", "cartype_lavetti", 1, false);

	public final String displayName;
	/** The name of the drawable that shows the type. */
	public final String imageResource;
	/** 2 when the car takes a front and a rear load. */
	public final int maxKuormat;
	/**
	 * False only for LAVETTI; the constant still exists, so stored ordinals keep pointing at the
	 * same types.
	 */
	public final boolean visible;

	CarType(String displayName, String imageResource, int maxKuormat, boolean visible) {
		this.displayName = displayName;
		this.imageResource = imageResource;
		this.maxKuormat = maxKuormat;
		this.visible = visible;
	}
}
