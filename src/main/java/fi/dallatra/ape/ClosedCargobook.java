package fi.dallatra.ape;

import java.util.Date;

/**
 * Bean for holding the closed cargobook params
 */
class ClosedCargobook {
    /**
     * Current time stays as the value when the adapter cannot parse a date.
     */
    public Date beginning = new Date();
    public Date ending = new Date();
    public String cargobookId;
    public String customerName;
    public String worksiteName;
}
