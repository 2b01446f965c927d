/*
 * Computes transport job prices from a loaded PriceList and a TransportInfo, and returns a
 * PriceBreakdown holding the mass, carry, waiting and hourwork parts plus a text breakdown.
 * loadPrices must supply a PriceList before pricing. The routine number given to the constructor
 * or ChangePriceCalcType decides which regional rule set getPrice runs, for routine numbers 0 to
 * 15. Each rule set resets the shared StringBuilder bd, appends labelled lines while it picks
 * rates from named price keys and TravelType bits, copies the text into FullBreakdown and resets
 * bd again. Unless reCalculate is set, several rule sets add trip time into the caller's
 * TransportInfo hour totals, and every constructor call registers the newest instance for
 * getInstance.
 */
package fi.dallatra.ape.pricecalc;

import fi.dallatra.ape.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds pricing parameters that callers set once and every rule set reads: axle count, guaranteed
 * loads, maximum weights and the crushed-rock discount. It also holds per-call state, namely the
 * reCalculate flag copied by getPrice and the breakdown buffer bd. One breakdown is therefore
 * built at a time per instance.
 */
public class PriceCalculator {
    public enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    /**
     * Formats the start and end of the priced interval on the "Aika" line of a breakdown, for
     * example "07:05 - 09:40".
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    final String PRICECALC_VERSION_STRING = "v3.0";
    /**
     * Multiplier used by getPriceSjk when TravelType bit 8 is set. The km rate is halved and the
     * distance becomes only the part driven since the last stop.
     */
    final float SJK_PALUUKUORMA_KERROIN = 0.5f;
    /**
     * Threshold in km used twice by getPriceSjk. It decides whether the last-stop distance is
     * subtracted from the charged km, and whether a transfer is priced with the siirtoLahi keys or
     * the siirtoKauko keys.
     */
    final float SJK_LAHISIIRTO_MAX_KM = 15;
    /**
     * Sector key that getPriceUusimaa switches to when TravelType bit 32 is set, before the km
     * rate is looked up.
     */
    final private String MURSKEAJO_SEKTORI = "KY";
    /**
     * In getPriceSova, km are charged only beyond the larger of this value and
     * info.te.lastStopKilometers. With total 50 and last stop 10, that gives 50 - 30 = 20 km.
     */
    private float SOVA_LAHISIIRTO_MAX_KM = 30;
    /**
     * In getPriceSova, trips whose total km is below this value use the plain per-km keys. Trips
     * at or above it use the keys that end in "200".
     */
    private float SOVA_PITKASIIRTO_MAX_KM = 200;
    /**
     * Share of the mass price charged as carry part in combined travel in getPriceUusimaa. A mass
     * part of 54.0 gives a carry part of 54.0 × 0.2 = 10.8.
     */
    private float YHD_SIIRTOAJO_OSUUS = 0.2f;
    /**
     * Discount fraction that rule sets turn into a multiplier of 1 - value, so 0.2 turns a 4.0 €/t
     * rate into 3.2. SetMurskeAlennus sets it, but each getPriceTku call overwrites it with 0.25,
     * and later calls on this instance keep that value.
     */
    private float MURSKEAJO_ALENNUS = 0.2f;
    /**
     * Appended to named price keys to pick axle-specific rates, for example "WorkTime0." + 3 gives
     * "WorkTime0.3". SetParameters replaces it.
     */
    private int AXLE_COUNT = 3;
    /**
     * Guaranteed minimum tonnage for vehicle types other than 2. Rule sets that apply a guarantee
     * raise a measured load above 0.1 t to at least this value. It is stored in tonnes even though
     * SetParameters receives kilograms.
     */
    private float MIN_CARGO_LOAD_T = 18;
    /**
     * Guaranteed minimum tonnage for VehicleType 2, used in the same way as MIN_CARGO_LOAD_T.
     */
    private float MIN_CARGO_LOAD_KASETTI_T = 36;
    /**
     * Maximum weights in tonnes. getPriceJkl picks one of the two by vehicle type. getPricePori
     * adds them together and compares the sum with 50 to choose rate keys.
     */
    private float MAX_WEIGHT_NUPPI_T = 20;
    private float MAX_WEIGHT_KASETTI_T = 44;
    /**
     * Most recently constructed calculator. getInstance returns it, and handleMeterToggleExtra
     * reads its price list.
     */
    private static PriceCalculator instance;
    /**
     * Copied from each getPrice call. When it is true, rule sets skip adding trip time into
     * info.WorkHours or info.WorkHours_secondary. Pricing the same TransportInfo a second time
     * then does not count the trip time twice.
     */
    private boolean reCalculate = false;
    private PriceList priceList = null;
    /**
     * When true, getPriceUusimaa adds the YHD_SIIRTOAJO_OSUUS share as carry part on combined
     * travel that is not priced for a subcontractor. It stays false until setIn_YhdistelmaLisa
     * changes it.
     */
    private boolean in_YhdistelmaLisa = false;
    /**
     * Subtype numbers compared with info.te.setSiirtoSubType in getPriceSjk and getPriceJkl.
     * getPriceJkl also appends that subtype number directly to the "SWorkTime" key, for example
     * "SWorkTime2".
     */
    public final int CARRYSUBTYPE_NUPPI_JKL = 1;
    public final int CARRYSUBTYPE_VAUNU_JKL = 2;
    public final int CARRYSUBTYPE_YHDISTELMA_JKL = 3;
    private Logger log = LogManager.getLogger("PriceCalc");
    /**
     * Routine number that getPrice switches on. It is set by the constructor and by
     * ChangePriceCalcType.
     */
    private int priceCalcRoutine;
    /**
     * Breakdown text buffer. It is null until the first BDStart. Every rule set except the default
     * case of getPrice calls BDStart before appending, and calls it again after copying the text
     * so the next call starts empty.
     */
    private StringBuilder bd;


    @Override
    public String toString() {
        // Produces a multi-line parameter summary, for example "Axles: 3" followed by the
        // guaranteed loads and maximum weights in tonnes and the discount fraction.
        return String.format("Axles: %d\nMinCargoLoad nup: %f\nMinCargoLoad kas: %f\nMax weight nup: %f\nMax weight kas: %f\nMurskeajo alennus: %f\n",
                AXLE_COUNT, MIN_CARGO_LOAD_T, MIN_CARGO_LOAD_KASETTI_T,
                MAX_WEIGHT_NUPPI_T, MAX_WEIGHT_KASETTI_T, MURSKEAJO_ALENNUS);
    }

    /**
     * Leaves priceList null, so every rule set that checks for a price list throws until
     * loadPrices has been called.
     */
    public PriceCalculator(int CalculationRoutineType) {
        priceCalcRoutine = CalculationRoutineType;
        bd = null;
        log.info("PriceCalculator initialized: " + CalculationRoutineType);
        // Replaces any earlier static instance, so getInstance and handleMeterToggleExtra always
        // see the newest calculator.
        instance = this;
    }

    public void setIn_YhdistelmaLisa(boolean in_YhdistelmaLisa) {
        this.in_YhdistelmaLisa = in_YhdistelmaLisa;
    }

    /**
     * Throws instead of creating a calculator, because a calculator cannot be built without a
     * routine number.
     */
    public static PriceCalculator getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("PriceCalculator not instantiated! Please use the following: new PriceCalculator(type)");
        }
        return instance;
    }

    /**
     * Changes only the rule set used by later getPrice calls. The loaded price list and the
     * parameters stay as they are.
     */
    public void ChangePriceCalcType(int newPriceCalcRoutine) {
        priceCalcRoutine = newPriceCalcRoutine;
    }

    /**
     * Receives loads and weights in kilograms and stores them in tonnes. For example, minCargoLoad
     * 18000 becomes 18.0 t, and axleCount is stored unchanged.
     */
    public void SetParameters(int minCargoLoad, int axleCount,
                              int min_CargoLoad_Kasetti, int max_Weight_Nuppi,
                              int max_Weight_Kasetti) {
        AXLE_COUNT = axleCount;
        // Casting to float before dividing keeps the fraction, so 18500 becomes 18.5 rather than
        // the integer result 18.
        MIN_CARGO_LOAD_T = (float) minCargoLoad / 1000;
        MIN_CARGO_LOAD_KASETTI_T = (float) min_CargoLoad_Kasetti / 1000;
        MAX_WEIGHT_NUPPI_T = (float) max_Weight_Nuppi / 1000;
        MAX_WEIGHT_KASETTI_T = (float) max_Weight_Kasetti / 1000;
    }

    /**
     * Takes the discount as a fraction, for example 0.2 for 20 %. getPriceTku overwrites it with
     * 0.25 whenever it runs.
     */
    public void SetMurskeAlennus(float alennus) {
        MURSKEAJO_ALENNUS = alennus;
    }

    /**
     * Discards any earlier text by replacing the buffer instead of clearing it.
     */
    private void BDStart() {
        bd = new StringBuilder();
    }

    /**
     * Appends an empty line, which separates the requested-extra lines from the totals.
     */
    private void BDPrint() {
        bd.append("\n");
    }

    /**
     * Writes "a<tab>b" as one line, for example ("Kuorma t", 18.0) gives "Kuorma t\t18.0".
     */
    private void BDPrint(Object a, Object b) {
        bd.append(a).append("\t").append(b).append("\n");
    }

    /**
     * Writes "a b<tab>c", for example ("KIINTEÄ", "3.5 €/t", 63.0) gives "KIINTEÄ 3.5 €/t\t63.0".
     */
    private void BDPrint(Object a, Object b, Object c) {
        bd.append(a).append(" ").append(b).append("\t").append(c).append("\n");
    }

    /**
     * Joins a and b with no space, then writes " c<tab>d". For example ("+", 2, "kpl", 40.0) gives
     * "+2 kpl\t40.0".
     */
    private void BDPrint(Object a, Object b, Object c, Object d) {
        bd.append(a).append(b).append(" ").append(c).append("\t").append(d).append("\n");
    }

    /**
     * Stores reCalculate in the field before dispatching, so the chosen rule set sees it. Routines
     * 7, 9, 10 and 11 all use getPriceLahti and differ only in the contract code passed.
     */
    public PriceBreakdown getPrice(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter, boolean reCalculate) throws Exception {
        this.reCalculate = reCalculate;

        switch (priceCalcRoutine) {
            case 0: //Uusimaa
                return getPriceUusimaa(info, pricingMethod, useToCarrySubContracter);
            case 1: //Sjk
                return getPriceSjk(info, pricingMethod, useToCarrySubContracter);
            case 2: //Sova
                return getPriceSova(info, pricingMethod, useToCarrySubContracter);
            case 3: //Tku
                return getPriceTku(info, pricingMethod, useToCarrySubContracter);
            case 4: //LPR
                return getPriceLpr(info, pricingMethod, useToCarrySubContracter);
            case 5: //Tre
                return getPriceTre(info, pricingMethod, useToCarrySubContracter);
            case 6: //Kuopio
                return getPriceKuopio(info, pricingMethod, useToCarrySubContracter);
            case 7: // Lahti
                return getPriceLahti(info, pricingMethod, useToCarrySubContracter, "TT");
            case 8: // Kouvola
                return getPriceKouvola(info, pricingMethod, useToCarrySubContracter);
            case 9: // Lahti
                return getPriceLahti(info, pricingMethod, useToCarrySubContracter, "KTi");
            case 10: // Lahti
                return getPriceLahti(info, pricingMethod, useToCarrySubContracter, "LTi");
            case 11: // Lahti
                return getPriceLahti(info, pricingMethod, useToCarrySubContracter, "Sor");
            case 12: // Kotka
                return getPriceKotka(info, pricingMethod, useToCarrySubContracter);
            case 13: // JKL
                return getPriceJkl(info, pricingMethod, useToCarrySubContracter);
            case 14: // Joensuu
                return getPriceJoensuu(info, pricingMethod, useToCarrySubContracter);
            case 15: // Pori
                return getPricePori(info, pricingMethod, useToCarrySubContracter);
            // Unknown routine numbers return an empty PriceBreakdown without touching bd or info.
            default:
                return new PriceBreakdown();
        }
    }

    /**
     * Returns the meter-toggle extra only when routine 15 is active, and null for every other
     * routine. The pref holding the toggle km decides which extra entry is returned and how its
     * AddedCount is set.
     */
    public PriceList.ExtraPriceEntry handleMeterToggleExtra() throws Exception {
        PriceList.ExtraPriceEntry ret = null;
        // Reads the extras through getInstance(), so it uses the price list of the newest
        // calculator rather than this object's priceList field. It throws when no calculator has
        // been constructed.
        Iterator<PriceList.ExtraPriceEntry> epIter = PriceCalculator.getInstance().PriceList().GetExtras().iterator();
        if (priceCalcRoutine == 15) { //Pori
            float meterToggleKm = AppGlobals.appPrefs.getFloat(AppGlobals.PREFS_METER_TOGGLE_KM, 0);
            // A stored toggle distance below 15 selects the time-based extra. A distance of 15 or
            // more selects the km-based extra.
            if (meterToggleKm < 15) {
                while (epIter.hasNext()) {
                    PriceList.ExtraPriceEntry ePE = epIter.next();
                    if (ePE.ExtraField.equals("MeterToggleTime")) {
                        ret = ePE;
                        break;
                    }
                }
                // Truncates the stored time to int and then divides by 60 in integer arithmetic,
                // so 330 becomes 5 and 59 becomes 0.
                ret.AddedCount = ((int) AppGlobals.appPrefs.getFloat(AppGlobals.PREFS_METER_TOGGLE_TIME, 0)) / 60;
            } else {
                while (epIter.hasNext()) {
                    PriceList.ExtraPriceEntry ePE = epIter.next();
                    if (ePE.ExtraField.equals("MeterToggleKm")) {
                        ret = ePE;
                        break;
                    }
                }
                // The stored km value is truncated to int, so 15.9 becomes 15.
                ret.AddedCount = (int) AppGlobals.appPrefs.getFloat(AppGlobals.PREFS_METER_TOGGLE_KM, 0);
            }
        }
        return ret;
    }

    public void loadPrices(PriceList prices) {
        // Stores the reference as given, so every later getPrice call on this calculator reads
        // this PriceList.
        priceList = prices;
    }

    public PriceList PriceList() {
        return priceList;
    }

    /**
     * Uses info.Sector as the rate sector, unlike most rule sets, which fix it to "KY". The branch
     * is chosen in this order: TravelType bit 128 (hourwork), bit 64 (fixed per-tonne price),
     * combined travel (pricingQualifiers 3 or 5), transfer (bit 4 or 2), then plain mass pricing
     * by km.
     */
    private PriceBreakdown getPriceUusimaa(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        // Fails before any output is built when loadPrices was never called.
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = info.Sector;
        // Adds the front and rear loads and converts kilograms to tonnes, so 12000 + 4500 gives
        // 16.5 t.
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Kok m.", (int) info.te.totalKilometers + " km");
        // Here the end time is the current clock, not info.EndTime.
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + "-" + SDF_TIME.format(new Date()));
        BDPrint("Auto", getCarTypeName(info.VehicleType));

        float orderRate, carryRate;
        float carryHourRate; // tuntihinta pyydetylle lisätyölle
        float carryKmRate = 0;

        // Applies the guarantee only to loads above 0.1 t, so an empty run keeps its near-zero
        // mass. For example, 16.5 t with an 18 t guarantee is charged as 18 t.
        if (tonnMass > 0.1f) {
            BDPrint("Kuorma", tonnMass + " tn");
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }

        // Base rates come from the vehicle-type tables. The axle override below or the branches
        // later may replace them.
        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        // Type 0 vehicles take the axle-specific work rate only if that key exists in the sector.
        // Otherwise the table rate stays.
        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
                BDPrint("Akselit", AXLE_COUNT);
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        // Adds bits 4, 2 and 1 together. A value of 3 means bits 2 and 1, and 5 means bits 4 and
        // 1. With all three bits set the sum is 7, which counts as neither and falls through to
        // the transfer branch.
        int pricingQualifiers = lavetti + oma + (info.TravelType & 1); //Hinnoittelutyyppi

        TimeSpan ts;

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            pb.RateUnit = "€/h";

            if (!reCalculate) {
                // Adds TripTimeM seconds into the caller's WorkHours, so the driving time is
                // billed as hourwork at carryRate. This is skipped on recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            // A selected named price replaces the work rate, and the same rate is used for
            // requested extra minutes.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint("Muut tuntityöt", carryRate + " " + pb.RateUnit);
            }
            carryHourRate = carryRate;
        } else if ((info.TravelType & 64) == 64) {
            if (!priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                throw new PresetNotFoundException("Pettuajo preset not found: " + info.SelectedNamedPrice);
            }
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            // The price is rate times guaranteed tonnes, for example 4.2 €/t × 18 t = 75.6.
            pb.MassPart = namedRate * tonnMass;
            pb.CarryPart = 0f;
            BDPrint("RC-ROUHE", pb.TonnRate, pb.MassPart());
            carryHourRate = carryRate;
        } else if (pricingQualifiers == 3 || pricingQualifiers == 5) //YHDISTELMÄ
        {
            // The hourly variant below uses TripTimeS.
            ts = TimeSpan.FromSeconds(info.TripTimeS);
            // Truncates the distance, so 37.8 km looks up the rate for 37 km.
            int tkm = (int) info.Distance;
            if (!info.HourworkOnly) {
                float mRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";
                pb.TonnRate = mRate + " €/t";
                // Only when the job is not for a subcontractor is the full mass price charged. A
                // subcontractor receives just the YHD_SIIRTOAJO_OSUUS share.
                if (!useToCarrySubContracter) {
                    pb.MassPart = mRate * tonnMass;
                    BDPrint("AKS", pb.MassPart());
                    BDPrint(" Matka", pb.RateValue);
                    BDPrint(" Taksa", pb.TonnRate);

                    if (in_YhdistelmaLisa) {
                        // The share is taken from the mass part already set, for example 54.0 ×
                        // 0.2 = 10.8.
                        pb.CarryPart = pb.MassPart * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS ", YHD_SIIRTOAJO_OSUUS * 100 + "%", pb.CarryPart());
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Taksa ", pb.TonnRate);
                    }
                } else {
                    // A subcontractor job under ChargedKSContract gets no carry share at all.
                    // Otherwise it gets mRate × tonnes × 0.2.
                    if (!info.ChargedKSContract) {
                        pb.CarryPart = mRate * tonnMass * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS ", YHD_SIIRTOAJO_OSUUS * 100 + "%", pb.CarryPart());
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Taksa ", pb.TonnRate);
                    }
                }
            } else {
                // Hourwork-only combined travel has no mass part. The carry part is the hourly
                // rate times TripTimeS hours, and bit 4 takes precedence over bit 2 when picking
                // the rate key.
                float yhdHourPrice;
                if ((info.TravelType & 4) != 0) {
                    yhdHourPrice = priceList.GetRate("YhdLMK", carrySector);
                } else if ((info.TravelType & 2) != 0) {
                    yhdHourPrice = priceList.GetRate("YhdOma", carrySector);
                } else {
                    yhdHourPrice = 0;
                }
                pb.RateUnit = "€/h";
                pb.CarryHourPrice = yhdHourPrice + " €/h";
                pb.RateValue = ts.Hours() + "h " + ts.Minutes() + "min";
                pb.MassPart = 0f;
                pb.CarryPart = yhdHourPrice * ts.TotalHours();
                BDPrint("AKS", pb.CarryPart());
                BDPrint(" Aika", pb.RateValue);
                BDPrint(" Taksa", pb.CarryHourPrice);
            }
            // This rate prices secondary work here. It also prices the requested extra minutes
            // printed after the total.
            if ((info.TravelType & 4) != 0) {
                carryHourRate = priceList.GetRate("YhdLMK", carrySector);
            } else if ((info.TravelType & 2) != 0) {
                carryHourRate = priceList.GetRate("YhdOma", carrySector);
            } else {
                carryHourRate = 0;
            }

            pb.CarryHourPrice = carryHourRate + " €/h";
            // Secondary work hours are added onto the carry part set above. The += must come after
            // the branch that assigns CarryPart.
            pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * carryHourRate;
            pb.CarryPart += pb.CarryHour2Price;
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2dec(pb.CarryHour2Price));
                BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
            }

        } else {
            // Transfer and mass rates are multiplied by this value. It stays 1.0 unless
            // setIsErikoisAjo or bit 32 changes it.
            float carrySectorMultiplier = 1.0f;
            if (lavetti == 4 || oma == 2) //Siirtoajo lavetti TAI Oma ajoneuvo konelavetuksella tai -purulla
            {
                ts = TimeSpan.FromSeconds(info.TripTimeS);
                // setIsErikoisAjo raises every transfer rate in this branch by 15 %, so 80 €/h
                // becomes 92 €/h.
                if (info.te.setIsErikoisAjo) {
                    carrySectorMultiplier = 1.15f;
                    BDPrint("KONELAVAEXTRA", "+15%");
                }
                // CarryTripIsTimeBased chooses between an hourly charge on TripTimeS and a per-km
                // charge on DistanceS.
                if (info.CarryTripIsTimeBased) {
                    float carryTimeRate;
                    if ((info.TravelType & 4) != 0) {
                        carryTimeRate = priceList.GetRate("SiirtoajoLMK", carrySector) * carrySectorMultiplier;
                    } else if ((info.TravelType & 2) != 0) {
                        carryTimeRate = priceList.GetRate("SiirtoajoOma", carrySector) * carrySectorMultiplier;
                    } else {
                        carryTimeRate = 0;
                    }
                    pb.CarryHourPrice = carryTimeRate + " €/h";
                    pb.RateUnit = "€/h";
                    pb.RateValue = ts.Hours() + "h " + ts.Minutes() + "min";
                    pb.CarryPart = carryTimeRate * ts.TotalHours();
                    pb.MassPart = 0f;
                    BDPrint("SIIRTOAJO", pb.CarryPart());
                    BDPrint(" Kesto", pb.RateValue);
                    BDPrint(" Taksa", pb.CarryHourPrice);
                } else {
                    // The distance-based charge is DistanceS times the km key for the transfer
                    // type, for example 25 km × 2.4 = 60.0.
                    float carryDistanceS = info.DistanceS;
                    if ((info.TravelType & 4) != 0) {
                        carryKmRate = priceList.GetRate("SiirtoajoLMK_Km", carrySector) * carrySectorMultiplier;
                    } else if ((info.TravelType & 2) != 0) {
                        carryKmRate = priceList.GetRate("SiirtoajoOma_Km", carrySector) * carrySectorMultiplier;
                    } else {
                        carryKmRate = 0;
                    }
                    pb.CarryKmPrice = carryKmRate + " €/km";
                    pb.RateUnit = "€/km";
                    pb.RateValue = carryDistanceS + " km";
                    pb.CarryPart = carryDistanceS * carryKmRate;
                    pb.MassPart = 0f;
                    BDPrint("SIIRTOAJO", pb.CarryPart());
                    BDPrint(" Matka", pb.RateValue);
                    BDPrint(" Taksa", pb.CarryKmPrice);
                }

                // Secondary work is priced at the Yhd hourly keys with the same multiplier, so the
                // 15 % extra applies here too.
                if ((info.TravelType & 4) != 0) {
                    carryHourRate = priceList.GetRate("YhdLMK", carrySector) * carrySectorMultiplier;
                } else if ((info.TravelType & 2) != 0) {
                    carryHourRate = priceList.GetRate("YhdOma", carrySector) * carrySectorMultiplier;
                    // Own-vehicle transfers bill waiting at the vehicle type 2 wait rate, whatever
                    // info.VehicleType is.
                    orderRate = priceList.GetTimeRate("WaitTime", 2, carrySector);
                } else {
                    carryHourRate = 0;
                }

                pb.CarryHourPrice = carryHourRate + " €/h";
                pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * carryHourRate;
                pb.CarryPart += pb.CarryHour2Price;
                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2dec(pb.CarryHour2Price));
                    BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                    BDPrint(" Taksa", pb.CarryHourPrice);
                }
            } else {
                //Oma ajoneuvo ilman lisäpalveluita
                if ((info.TravelType & 32) != 0) {
                    // Switches to MURSKEAJO_SEKTORI and scales the km rate by 1 -
                    // MURSKEAJO_ALENNUS. With a 0.2 discount, a 4.0 €/t rate becomes 3.2.
                    carrySector = MURSKEAJO_SEKTORI;
                    carrySectorMultiplier = 1 - MURSKEAJO_ALENNUS;
                    BDPrint("MURSKE", (-MURSKEAJO_ALENNUS) * 100 + "%");
                }
                // Hourwork-only runs set no mass part here. The driving time is billed only
                // through WorkHours at carryRate.
                if (!info.HourworkOnly) {
                    final int tkm = (int) info.Distance;
                    pb.RateUnit = "€/km";
                    pb.RateValue = tkm + " km";
                    // The multiplier applies after the band lookup, for example 3.5 €/t × 0.8 × 18
                    // t = 50.4.
                    float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                    pb.MassPart = tonnMass * kmRate;
                    pb.TonnRate = kmRate + " €/t";
                    pb.CarryPart = 0f;
                    pb.TransitExtra = 0f;
                    BDPrint("AU €", pb.MassPart());
                    BDPrint(" AU km", pb.RateValue);
                    BDPrint(" Taksa", pb.TonnRate);
                    BDPrint(" Sektori", carrySector);
                } else {
                    pb.RateUnit = "€/h";
                    pb.RateValue = "TT";
                }
                carryHourRate = carryRate;
            }
        }

        // Waiting and hourwork use orderRate and carryRate as the branches above left them. For
        // example, 1.5 h of waiting at 60 €/h gives 90.
        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";

        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT €", pb.WaitingPrice());
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT €", pb.HourworkPrice());
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        // Secondary waiting uses the same wait rate and is added to WaitingPrice only when it is
        // positive.
        float secondaryWaitPrice = info.WaitHours_secondary.TotalHours() * orderRate;
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS €", ApeMath.round2dec(secondaryWaitPrice));
            BDPrint(" Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        // The requested extra time and km are printed after the total and are added to no
        // PriceBreakdown field, so they do not change TotalPrice.
        if (info.ExtraHourworkMinutes > 0) {
            BDPrint();
            // Priced at carryHourRate, for example 45 min at 80 €/h gives 60.0.
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(carryHourRate * info.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", info.ExtraHourworkMinutes + " min");
        }
        if (info.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", info.ExtraKilometers + " km");
            // The km rate line appears only when the distance-based transfer branch set a positive
            // carryKmRate.
            if (carryKmRate > 0) {
                BDPrint(" Taksa", "€/km", carryKmRate);
            }
        }
        // The text is copied before bd is reset, so the returned breakdown keeps it.
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY". Bit 128 prices hourwork and bit 256 prices km work. Every other
     * type sets massPricing, and bits 64 and 4 or 2 may add a fixed or transfer charge first. Mass
     * pricing itself runs only for combined bit 1 without lavetti or oma.
     */
    private PriceBreakdown getPriceSjk(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        // Shows the km range from the last stop to the current total, truncated to whole km.
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate, carryHour2Rate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        // optGetRate keeps the table rate as fallback when the axle key is absent, for both work
        // and wait.
        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            carryRate = priceList.optGetRate(namedPriceCarAxles, carrySector, carryRate);

            namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
            orderRate = priceList.optGetRate(namedPriceCarAxles, carrySector, orderRate);

            // A type 0 vehicle with bit 4 waits at the vehicle type 2 wait rate.
            if ((info.TravelType & 4) != 0) { // Jos lavetti ->
                orderRate = priceList.GetTimeRate("WaitTime", 2, carrySector);
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int yhd = info.TravelType & 1; //Onko Yhdistelmä
        int firstMachines = 0;
        boolean massPricing = false; // massahinnoittelu sallittu, kun ei tunti- eikä kilometriajo

        if ((info.TravelType & 128) != 0) { //Yleiset tunnit
            if (!reCalculate) {
                // Adds TripTimeM into the caller's WorkHours once, and skips this on
                // recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            pb.RateUnit = "€/h";
            pb.RateValue = info.WorkHours.toStringDisplay();
            BDPrint("TUNTITYÖAJO", pb.RateValue);

            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint(" Muut siirtotyöt", carryRate + " " + pb.RateUnit);
            }
        } else if ((info.TravelType & 256) != 0) { //Kilometrityöajo
            // The km-work distance is the part since the last stop, for example 120.4 - 85.0 =
            // 35.4 km.
            float distance = info.te.totalKilometers - info.te.lastStopKilometers;
            float km_price;

            // The km price is taken from the first key that applies: the selected named price,
            // then "kmAjo0.<axles>" for type 0, then "kmAjo2" for type 2, otherwise 0.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                km_price = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            } else if (info.VehicleType == 0) {
                if (priceList.NamedPriceExists("kmAjo0." + AXLE_COUNT, carrySector)) {
                    km_price = priceList.GetRate("kmAjo0." + AXLE_COUNT, carrySector);
                } else {
                    km_price = 0;
                }
            } else if (info.VehicleType == 2 && priceList.NamedPriceExists("kmAjo2", carrySector)) {
                km_price = priceList.GetRate("kmAjo2", carrySector);
            } else {
                km_price = 0;
            }

            pb.RateUnit = "€/km";
            pb.RateValue = distance + " km";
            pb.MassPart = distance * km_price;
            pb.TonnRate = km_price + " €/km";
            pb.CarryPart = 0f;

            BDPrint("KILOMETRIAJO", pb.MassPart);
            BDPrint(" Matka", pb.RateValue);
            BDPrint(" Taksa", pb.TonnRate);
        } else {
            // Fixed per-tonne price from SelectedNamedPrice, for example 3.0 €/t × 18 t = 54.0.
            if ((info.TravelType & 64) != 0) {
                float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                pb.RateUnit = "€/t";
                pb.RateValue = tonnMass + " t";
                pb.TonnRate = namedRate + " €/t";
                pb.MassPart = namedRate * tonnMass;
                pb.CarryPart = 0f;
                BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            } else if ((lavetti != 0 || oma != 0) && useToCarrySubContracter) { //Oma ajoneuvo konelavetuksella tai -purulla
                // Counts only the machine drops since the last stop.
                int drops = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                // When the last stop is at or beyond the short-transfer limit, only the km since
                // that stop are charged. For example, total 42.6 and last stop 20.4 give 43 - 20 =
                // 23 km, while a last stop at 10.0 keeps all 43 km.
                float continentS = Math.round(info.te.totalKilometers);
                if (info.te.lastStopKilometers >= SJK_LAHISIIRTO_MAX_KM) { //Onko ns. kaukoajoa
                    continentS -= (float) Math.round(info.te.lastStopKilometers);
                }

                int extraMachines;
                // Splits the drops into at most one first machine and the rest as extras. Three
                // drops give first 1 and extra 2, and zero drops give 0 and 0. Under
                // ChargedKSContract every drop is an extra and firstMachines stays 0.
                if (!info.ChargedKSContract) {
                    extraMachines = Math.max(drops - 1, 0);
                    firstMachines = Math.max(drops - extraMachines, 0);
                } else {
                    extraMachines = drops;
                }

                // Combined transfers are priced by count before the distance check, so they never
                // reach the short or long tariffs.
                if (yhd != 0) { //yhdistelmäsiirto
                    float yhdLisaAjo = priceList.GetRate("yhdLisa", carrySector) * extraMachines;
                    float yhdSiirtoAjo = priceList.GetRate("yhdSiirto", carrySector) * firstMachines;
                    pb.CarryPart = yhdLisaAjo + yhdSiirtoAjo;
                    BDPrint("YHDISTELMÄSIIRTO", pb.CarryPart);
                    BDPrint(firstMachines, "kpl", yhdSiirtoAjo);
                    BDPrint("+", extraMachines, "kpl", yhdLisaAjo);

                } else if (info.te.totalKilometers < SJK_LAHISIIRTO_MAX_KM) {
                    // A short transfer is priced by machine count only, for example 1 × 90 + 2 ×
                    // 40 = 170.
                    float lahiLisaAjo = priceList.GetRate("siirtoLahiLisa", carrySector) * extraMachines;
                    float lahiSiirtoAjo = priceList.GetRate("siirtoLahi", carrySector) * firstMachines;
                    pb.CarryPart = lahiLisaAjo + lahiSiirtoAjo;
                    BDPrint("LÄHISIIRTO", pb.CarryPart);
                    BDPrint(firstMachines, "kpl", lahiSiirtoAjo);
                    BDPrint("+", extraMachines, "kpl", lahiLisaAjo);
                } else if (info.te.totalKilometers >= SJK_LAHISIIRTO_MAX_KM) {
                    float kaukoLisaAjo;
                    float kaukoSiirtoAjo;
                    float kmHinta;
                    float kaukoSiirtoKmAjo;
                    String vaunuText;
                    if (oma != 0) {
                        kaukoLisaAjo = priceList.GetRate("siirtoKaukoLisa", carrySector) * extraMachines;
                        kaukoSiirtoAjo = priceList.GetRate("siirtoKauko", carrySector) * firstMachines;
                        if (info.te.setSiirtoSubType == CARRYSUBTYPE_VAUNU_JKL) {
                            kmHinta = priceList.GetRate("siirtoKaukoKm2", carrySector);
                            BDPrint("ERIKOISAJO", kmHinta + "€/km");
                        } else {
                            kmHinta = priceList.GetRate("siirtoKaukoKm", carrySector);
                        }
                        kaukoSiirtoKmAjo = kmHinta * continentS;
                        vaunuText = "";
                    } else {
                        kaukoLisaAjo = priceList.GetRate("siirtoKaukoVaunuLisa", carrySector) * extraMachines;
                        kaukoSiirtoAjo = priceList.GetRate("siirtoKaukoVaunu", carrySector) * firstMachines;
                        kmHinta = priceList.GetRate("siirtoKaukoVaunuKm", carrySector);
                        kaukoSiirtoKmAjo = kmHinta * continentS;
                        vaunuText = "+VAUNU";
                    }
                    pb.CarryPart = kaukoLisaAjo + kaukoSiirtoAjo + kaukoSiirtoKmAjo;
                    BDPrint("KAUKOSIIRTO", vaunuText, pb.CarryPart);
                    BDPrint(firstMachines, "kpl", kaukoSiirtoAjo);
                    BDPrint("+", extraMachines, "kpl", kaukoLisaAjo);
                    BDPrint(continentS, "km", kaukoSiirtoKmAjo);
                    BDPrint("  €/km", kmHinta);
                }
            }
            // Every branch apart from hourwork and km work marks mass pricing as allowed,
            // including the fixed and transfer ones.
            massPricing = true;
        }

        // Mass pricing runs only for bit 1 with neither lavetti nor oma. A combined transfer
        // instead books its driving time as secondary work.
        if (yhd == 1) {
            if (lavetti == 0 && oma == 0) {
                if (massPricing) {
                    float carrySectorMultiplier = 1.0f;
                    // Uses the total km rather than info.Distance.
                    int tkm = (int) info.te.totalKilometers;

                    // Bit 32 takes precedence over bit 8. The return-load case halves the rate and
                    // uses only the km since the last stop, for example 120 - 85 = 35 km.
                    if ((info.TravelType & 32) != 0) {
                        carrySectorMultiplier = 1 - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE x", carrySectorMultiplier);
                    } else if ((info.TravelType & 8) != 0) {
                        carrySectorMultiplier = SJK_PALUUKUORMA_KERROIN;
                        tkm = (int) (info.te.totalKilometers - info.te.lastStopKilometers);
                        BDPrint("PALUUKUORMA x", SJK_PALUUKUORMA_KERROIN);
                    }
                    if (!info.HourworkOnly) {
                        pb.RateUnit = "€/km";
                        pb.RateValue = "€/t";
                        float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                        // The per-tonne discount is added after the multiplier, for example 3.0 +
                        // (-0.2) = 2.8 €/t.
                        if (info.te.euroTonDiscount != 0) {
                            kmRate += info.te.euroTonDiscount;
                            BDPrint("AU-ale", info.te.euroTonDiscount + " €/t");
                        }
                        pb.MassPart = tonnMass * kmRate;
                        pb.TonnRate = kmRate + " €/t";
                        BDPrint("AU", pb.MassPart);
                        BDPrint(" Matka", tkm + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        BDPrint(" Sektori", carrySector);
                    } else {
                        pb.RateUnit = "€/h";
                        pb.RateValue = "TT";
                    }
                }
            } else if (!reCalculate) {
                // Adds the larger of TripTimeS and TripTimeM into WorkHours_secondary once, and
                // skips this on recalculation.
                info.WorkHours_secondary = info.WorkHours_secondary.Add(TimeSpan.FromSeconds(Math.max(info.TripTimeS, info.TripTimeM)));
            }
        }

        // The WorkTime2 rate prices secondary work for every Sjk branch.
        carryHour2Rate = priceList.GetRate("WorkTime2", carrySector);
        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.CarryHourPrice = carryHour2Rate + " €/h";

        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;
        pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * carryHour2Rate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }
        if (pb.CarryHour2Price > 0) {
            BDPrint("KSTT", pb.CarryHour2Price);
            BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.CarryHourPrice);
            // Secondary work goes to CarryPart for a subcontractor and to MassPart otherwise, so
            // it still counts in the total.
            if (useToCarrySubContracter) {
                pb.CarryPart += pb.CarryHour2Price;
            } else {
                pb.MassPart += pb.CarryHour2Price;
            }
        }

        float secondaryWaitPrice = info.WaitHours_secondary.TotalHours() * orderRate;
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint("  Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHT", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY" and overrides the crushed-rock discount with 0.25 first. Transfer
     * and combined travel are priced by time or km at Siirtoajo rates. Secondary waiting is priced
     * 15 €/h below the transfer rate.
     */
    private PriceBreakdown getPriceTku(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        // This write persists in the field, so later rule sets on this instance also see 0.25.
        MURSKEAJO_ALENNUS = 0.25f;
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);

        float orderRate, carryRate, carryHourRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", String.valueOf(tonnMass));
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles;
            // If GetRate throws for the axle key, the exception is swallowed and the table rate
            // stays.
            try {
                namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            } catch (Exception exp) {
            }

            try {
                namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
                orderRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            } catch (Exception exp) {
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int pricingQualifiers = lavetti + oma + (info.TravelType & 1); //Hinnoittelutyyppi

        TimeSpan ts;

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            pb.RateUnit = "€/h";
            pb.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", pb.RateValue);
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint(" Muut siirtotyöt", carryRate + " " + pb.RateUnit);
            }
            // Non-transfer branches leave carryHourRate at 0, which makes the secondary-wait rate
            // negative so no secondary wait is charged.
            carryHourRate = 0;
        } else if ((info.TravelType & 64) == 64) {
            if (!priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                throw new PresetNotFoundException("SelectedNamedPrice " + info.SelectedNamedPrice + " not found");
            }
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            pb.MassPart = namedRate * tonnMass;
            pb.CarryPart = 0f;
            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            carryHourRate = 0;
        } else if (lavetti == 4 || oma == 2 || pricingQualifiers == 3 || pricingQualifiers == 5) { //Oma ajoneuvo konelavetuksella tai -purulla
            if (info.CarryTripIsTimeBased) {
                // Time-based pricing uses the larger of TripTimeM and TripTimeS, for example 1 h
                // 20 min at 90 €/h gives 120.
                ts = TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS));
                float carryTimeRate;
                if ((info.TravelType & 4) != 0) {
                    carryTimeRate = priceList.GetRate("SiirtoajoLMK", carrySector);
                } else if ((info.TravelType & 2) != 0) {
                    carryTimeRate = priceList.GetRate("SiirtoajoOma", carrySector);
                } else {
                    carryTimeRate = 0;
                }
                pb.CarryHourPrice = carryTimeRate + " €/h";
                pb.RateUnit = "€/h";
                pb.RateValue = ts.Hours() + "h " + ts.Minutes() + "min";
                pb.CarryPart = carryTimeRate * ts.TotalHours();
                pb.MassPart = 0f;
                BDPrint("SIIRTOAJO", pb.CarryPart);
                BDPrint(" Kesto", pb.RateValue);
                BDPrint(" Taksa", pb.CarryHourPrice);
                BDPrint(" H-per", pb.RateUnit);
            } else {
                // Distance-based pricing uses the km since the last stop rather than DistanceS.
                float carryDistance = info.te.totalKilometers - info.te.lastStopKilometers;
                float carryKmRate;
                if ((info.TravelType & 4) != 0) {
                    carryKmRate = priceList.GetRate("SiirtoajoLMK_Km", carrySector);
                } else if ((info.TravelType & 2) != 0) {
                    carryKmRate = priceList.GetRate("SiirtoajoOma_Km", carrySector);
                } else {
                    carryKmRate = 0;
                }
                pb.CarryKmPrice = carryKmRate + " €/km";
                pb.RateUnit = "€/km";
                pb.RateValue = carryDistance + " km";
                pb.CarryPart = carryKmRate * carryDistance;
                pb.MassPart = 0f;
                BDPrint("SIIRTOAJO", pb.CarryPart);
                BDPrint(" Matka", pb.RateValue);
                BDPrint(" Taksa", pb.CarryKmPrice);
                BDPrint(" H-per", pb.RateUnit);
            }

            // Secondary work uses the same Siirtoajo hourly keys as the time-based transfer, not
            // the Yhd keys.
            if ((info.TravelType & 4) != 0) {
                carryHourRate = priceList.GetRate("SiirtoajoLMK", carrySector);
            } else if ((info.TravelType & 2) != 0) {
                carryHourRate = priceList.GetRate("SiirtoajoOma", carrySector);
            } else {
                carryHourRate = 0;
            }

            pb.CarryHourPrice = carryHourRate + " €/h";
            pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * carryHourRate;
            pb.CarryPart += pb.CarryHour2Price;
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", pb.CarryHour2Price);
                BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
            }

        } else { //Oma ajoneuvo ilman lisäpalveluita
            float carrySectorMultiplier = 1.0f;
            if ((info.TravelType & 32) != 0) {
                carrySectorMultiplier = 1 - MURSKEAJO_ALENNUS;
                BDPrint("MURSKE", (-MURSKEAJO_ALENNUS) * 100 + "%");
            }
            if (!info.HourworkOnly) {
                final int tkm = (int) info.Distance;
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                pb.CarryPart = 0f;
                pb.TransitExtra = 0f;
                BDPrint("AU", pb.MassPart);
                BDPrint(" Matka", tkm + " km");
                BDPrint(" Taksa", pb.TonnRate);
                BDPrint(" Sektori", carrySector);
            } else {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            }
            carryHourRate = 0;
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";

        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        // KS-odotus hinnoitellaan siirtoajon tuntihinnasta 15 €/h vähennettynä
        float secondaryWaitHours = info.WaitHours_secondary.TotalHours();
        // With carryHourRate 95, the rate is 80 €/h and 1.25 h gives 100.0. When carryHourRate is
        // 0 the rate is -15, the price is negative and the block is skipped.
        float secondaryWaitRate = carryHourRate - 15.0f;
        float secondaryWaitPrice = ApeMath.round2dec(secondaryWaitHours * secondaryWaitRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint("  Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", secondaryWaitRate + " €/h");
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }


    /**
     * Fixes the base sector to "KY" and switches it to "MU" for bit 32 or "MS" for bit 512 in mass
     * pricing. Transfers and combined travel are priced by time. Json records each rate that was
     * charged.
     */
    private PriceBreakdown getPriceKouvola(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);

            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            // Type 0 vehicles replace both work and wait rates with axle keys, but only if those
            // keys exist.
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
            namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                orderRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int pricingQualifiers = lavetti + oma + (info.TravelType & 1); //Hinnoittelutyyppi

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            if (!reCalculate) {
                // Adds TripTimeM into the caller's WorkHours once, and skips this on
                // recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            pb.RateUnit = "€/h";
            pb.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", pb.RateValue);

            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint(" Muut kuljetukset", carryRate + pb.RateUnit);
            }
        } else if ((info.TravelType & 64) == 64) {
            // Fixed per-tonne price from SelectedNamedPrice, for example 3.0 €/t × 18 t = 54.0.
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            pb.MassPart = namedRate * tonnMass;
            pb.CarryPart = 0f;
            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
        } else if (lavetti != 4 && oma != 2 && pricingQualifiers != 3 && pricingQualifiers != 5) { //Oma ajoneuvo ilman lisäpalveluita
            float carrySectorMultiplier = 1.0f;
            final int tkm = (int) info.Distance;
            if ((info.TravelType & 32) != 0) { //Murske
                carrySector = "MU";
                BDPrint("MURSKE", "U");
            } else if ((info.TravelType & 512) != 0) { //Maansiirto
                // Replaces the guaranteed tonnage with the raw load sum. Sums above 40 are divided
                // by 1000, so 28000 becomes 28 while 30 stays 30.
                tonnMass = info.CargoLeftFront + info.CargoLeftRear;
                if (tonnMass > 40) {
                    tonnMass = tonnMass / 1000;
                }
                carrySector = "MS";
                BDPrint("MAANSIIRTO", tonnMass + " m3");
            } else {
                carrySector = "KY";
                if ((info.TravelType & 8) != 0) { //Paluukuorma
                    // Scales the km rate by 0.7, so 4.0 €/t becomes 2.8.
                    carrySectorMultiplier = 0.7f;
                    BDPrint("Paluukuorma", "-30 %");
                }
            }
            if (!info.HourworkOnly) {
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";

                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                pb.CarryPart = 0f;
                pb.TransitExtra = 0f;
                // Lines are printed only for a positive mass part, but Json "Au" below records the
                // rate either way.
                if (pb.MassPart > 0) {
                    BDPrint("AU", pb.MassPart);
                    BDPrint(" Matka", tkm + " km");
                    BDPrint(" Taksa", pb.TonnRate);
                    BDPrint(" Sektori", carrySector);
                }
                pb.Json.put("Au", kmRate);

            } else {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            }
        } else {
            // Transfer time is the larger of TripTimeM and TripTimeS.
            TimeSpan siirtoTime = TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS));

            float siirtoRate;
            // Bit 1 picks YhdLMK and anything else picks SiirtoajoLMK. The LMK keys are used
            // whether bit 4 or bit 2 brought the job here.
            if ((info.TravelType & 1) != 0) {
                siirtoRate = priceList.GetRate("YhdLMK", carrySector);
            } else {
                siirtoRate = priceList.GetRate("SiirtoajoLMK", carrySector);
            }

            pb.CarryHourPrice = siirtoRate + " €/h";
            pb.RateUnit = "€/h";
            pb.RateValue = siirtoTime.Hours() + "h " + siirtoTime.Minutes() + "min";

            pb.CarryPart = siirtoTime.TotalHours() * siirtoRate;
            pb.MassPart = 0f;
            BDPrint("SIIRTOAJO", pb.RateUnit, pb.CarryPart);
            BDPrint(" Kesto", pb.RateValue);
            BDPrint(" Taksa", pb.CarryHourPrice);

            pb.CarryHourPrice = siirtoRate + " €/h";
            // Secondary work uses the same transfer rate and is added to CarryPart.
            pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * siirtoRate;
            pb.CarryPart += pb.CarryHour2Price;
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", pb.CarryHour2Price);
                BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
            }
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
            // Json entries are written only for parts that were charged, so a missing key means
            // that part was zero.
            pb.Json.put("Od", orderRate);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
            pb.Json.put("Tt", carryRate);
        }

        // Secondary waiting is rounded to two decimals before it is added to WaitingPrice.
        float secondaryWaitPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * orderRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint("  Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", orderRate + " €/h");
            pb.WaitingPrice += secondaryWaitPrice;
            pb.Json.put("Ksod", orderRate);
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        if (info.ExtraHourworkMinutes > 0) {
            BDPrint();
            // Requested extra minutes are priced at carryRate and only printed, for example 30 min
            // at 70 €/h gives 35.0.
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(carryRate * info.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", info.ExtraHourworkMinutes + " min");
        }
        if (info.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", info.ExtraKilometers + " km");
        }
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }


    /**
     * Fixes the sector to "KY", and PriceHelper decides the hourwork and transfer branches.
     * Transfer hours are priced at SiirtoLisaKO added to the work rate. Mass pricing switches
     * sector for bits 32 and 512 and applies 0.7 for bit 8.
     */
    private PriceBreakdown getPriceKotka(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);

            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
            namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                orderRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
        }

        // PriceHelper.IsTuntityo decides this branch instead of a direct bit test.
        if (PriceHelper.IsTuntityo(info.TravelType)) //Yleiset tunnit
        {
            BDPrint("LOHKO", "Tuntityöajo €/h");
            pb.RateUnit = "€/h";
            pb.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";

            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                // The selected named price replaces carryRate before the transfer rate below is
                // built from it.
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            }

            if (PriceHelper.HasSiirto(info.TravelType)) {
                if (!reCalculate) {
                    // Splits the trip: tripTimeKoneetOff goes into WorkHours and tripTimeKoneetOn
                    // into WorkHours_secondary, once, skipped on recalculation.
                    info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.te.tripTimeKoneetOff));
                    info.WorkHours_secondary = info.WorkHours_secondary.Add(TimeSpan.FromSeconds(info.te.tripTimeKoneetOn));
                }
                // The transfer rate is the work rate plus a fixed supplement, for example 70 + 15
                // = 85 €/h.
                float siirtoRate = priceList.GetRate("SiirtoLisaKO", carrySector) + carryRate;
                pb.CarryPart = info.WorkHours_secondary.TotalHours() * siirtoRate;
                if (pb.CarryPart > 0) {
                    BDPrint("KSTT", pb.CarryPart);
                    BDPrint(" Aika", PriceHelper.HHMM(info.WorkHours_secondary));
                    BDPrint(" Taksa", siirtoRate + pb.RateUnit);
                    pb.Json.put("Kstt", siirtoRate);
                }
            } else if (!reCalculate) {
                // Without a transfer, the whole TripTimeM goes into WorkHours.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
        } else if ((info.TravelType & 64) == 64) {
            BDPrint("LOHKO", "Kiinteä €/t");
            // Fixed per-tonne price from SelectedNamedPrice times the guaranteed tonnes.
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            pb.MassPart = namedRate * tonnMass;
            pb.CarryPart = 0f;
            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
        } else if (PriceHelper.HasSiirto(info.TravelType)) {
            BDPrint("LOHKO", "Siirtoajo");
            // Transfer time is the larger of TripTimeM and TripTimeS.
            TimeSpan siirtoTime = TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS));

            // Uses the same rate construction as the hourwork transfer above.
            float siirtoRate = priceList.GetRate("SiirtoLisaKO", carrySector) + carryRate;

            pb.CarryHourPrice = siirtoRate + " €/h";
            pb.RateUnit = "€/h";
            pb.RateValue = siirtoTime.Hours() + "h " + siirtoTime.Minutes() + "min";

            pb.CarryPart = siirtoTime.TotalHours() * siirtoRate;
            pb.MassPart = 0f;
            BDPrint("SIIRTOAJO", pb.RateUnit, pb.CarryPart);
            BDPrint(" Kesto", pb.RateValue);
            BDPrint(" Taksa", pb.CarryHourPrice);

            pb.CarryHourPrice = siirtoRate + " €/h";
            // Secondary work is charged at the same transfer rate and added to CarryPart.
            pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * siirtoRate;
            pb.CarryPart += pb.CarryHour2Price;
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", pb.CarryHour2Price);
                BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
                pb.Json.put("Kstt", siirtoRate);
            }

        } else { //MASSAAJO, AU-HINNOITTELU
            BDPrint("LOHKO", "Urakka €/t");
            float carrySectorMultiplier = 1.0f;
            final int tkm = (int) info.Distance;

            if ((info.TravelType & 32) != 0) { //Murske
                carrySector = "MU";
                BDPrint("MURSKE", "U");
            } else if ((info.TravelType & 512) != 0) { //Maansiirto
                // Replaces the guaranteed tonnage with the raw load sum. Sums above 40 are divided
                // by 1000, so 28000 becomes 28.
                tonnMass = info.CargoLeftFront + info.CargoLeftRear;
                if (tonnMass > 40) {
                    tonnMass = tonnMass / 1000;
                }
                carrySector = "MS";
                BDPrint("MAANSIIRTO", tonnMass + " m3");
            } else {
                carrySector = "KY";
                if ((info.TravelType & 8) != 0) { //Paluukuorma
                    carrySectorMultiplier = 0.7f;
                    BDPrint("Paluukuorma", "-30 %");
                }
            }

            if (!info.HourworkOnly) {
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";

                // The km rate comes from the sector chosen above, times 0.7 when bit 8 is set.
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                pb.CarryPart = 0f;
                pb.TransitExtra = 0f;

                BDPrint("AU", pb.MassPart);
                BDPrint(" Matka", tkm + " km");
                BDPrint(" Taksa", pb.TonnRate);
                BDPrint(" Sektori", carrySector);
                pb.Json.put("Au", kmRate);

            } else {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            }
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
            pb.Json.put("Od", orderRate);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
            pb.Json.put("Tt", carryRate);
        }

        // Secondary waiting is rounded to two decimals before it is added to WaitingPrice.
        float secondaryWaitPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * orderRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint(" Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", orderRate + " €/h");
            pb.WaitingPrice += secondaryWaitPrice;
            pb.Json.put("Ksod", orderRate);
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        if (info.ExtraHourworkMinutes > 0) {
            BDPrint();
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(carryRate * info.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", info.ExtraHourworkMinutes + " min");
        }
        if (info.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", info.ExtraKilometers + " km");
        }
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY" and prices hourwork and combined mass runs. Subcontractor transfers
     * are priced by machine counts in km bands, towing km and loading time.
     */
    private PriceBreakdown getPriceKuopio(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        // orderRate stays 0 for Kuopio, so waiting time adds nothing to the price.
        orderRate = 0f;

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            // Takes the work rate from the table, then the axle key for type 0, then the selected
            // named price, each only if it exists.
            carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);
            if (info.VehicleType == 0 && priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, carrySector)) {
                carryRate = priceList.GetRate("WorkTime0." + AXLE_COUNT, carrySector);
            }

            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            }

            BDPrint("TUNTITYÖAJO", carryRate + " €/h");

        } else if (((info.TravelType & 1) == 1) && (!useToCarrySubContracter)) {
            // Combined travel that is not for a subcontractor bills TripTimeM at the UWorkTime
            // rate and adds a km-based mass price.
            final int tkm = (int) info.Distance;
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            carryRate = priceList.GetTimeRate("UWorkTime", info.VehicleType, carrySector);
            if (info.VehicleType == 0 && priceList.NamedPriceExists("UWorkTime0." + AXLE_COUNT, carrySector)) {
                carryRate = priceList.GetRate("UWorkTime0." + AXLE_COUNT, carrySector);
            }

            if (!info.HourworkOnly) {
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                BDPrint("AU", pb.MassPart);
                BDPrint(" Matka", tkm + " km");
                BDPrint(" Taksa", pb.TonnRate);
            }
        } else {
            // Other travel types have no hourly rate, so any WorkHours cost 0.
            carryRate = 0f;
        }

        // Transfers are charged only for a subcontractor, on top of any hourwork above.
        if (PriceHelper.HasSiirto(info.TravelType) && useToCarrySubContracter) {
            if (PriceHelper.IsSiirtoType2(info.TravelType)) { //Konelava
                int drops = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                float kplRate;
                float extraKm;

                // Picks the per-machine rate by transfer km. Under 5 km and 5 to under 10 km carry
                // no extra km. At 10 km or more, the km beyond 10 are charged extra, so 14.5 km
                // gives 4.5 extra km.
                if (info.te.tripKmKoneetOn < 5) { //Alle 5km
                    kplRate = priceList.GetRate("SiirtoajoKonelavaKpl0", carrySector);
                    extraKm = 0;
                } else if (info.te.tripKmKoneetOn < 10) { //5-9km
                    kplRate = priceList.GetRate("SiirtoajoKonelavaKpl1", carrySector);
                    extraKm = 0;
                } else { //YLI 10km
                    kplRate = priceList.GetRate("SiirtoajoKonelavakpl2", carrySector);
                    extraKm = info.te.tripKmKoneetOn - 10;
                }
                float kmRate = priceList.GetRate("SiirtoajoKonelavaKm", carrySector);
                pb.RateUnit = "€/km";
                pb.RateValue = drops + " kpl";
                // The machine rate is charged per drop, for example 2 × 60 + 4.5 × 2.0 = 129.0.
                pb.CarryPart = drops * kplRate + extraKm * kmRate;
                BDPrint("SIIRTOAJO KA/PV", pb.CarryPart);
                BDPrint(" Koneet", pb.RateValue, "x " + kplRate + "€/kpl");
                // The label shows e.g. "14.5-10 km" above 10 km and "7.0 km" otherwise.
                pb.RateValue = String.valueOf(info.te.tripKmKoneetOn);
                if (info.te.tripKmKoneetOn > 10) {
                    pb.RateValue = pb.RateValue + "-10 km";
                } else {
                    pb.RateValue = pb.RateValue + " km";
                }
                BDPrint(" Km", pb.RateValue);
                if (extraKm > 0) {
                    BDPrint(" Taksa", kmRate + " €/km");
                }
            } else if (PriceHelper.IsSiirtoType1(info.TravelType)) {
                float kplRate;
                float extraKm;
                if (info.te.tripKmKoneetOn < 5) { //Alle 5km
                    kplRate = priceList.GetRate("SiirtoajoKpl0", carrySector);
                    extraKm = 0;
                } else if (info.te.tripKmKoneetOn < 10) { //5-9km
                    kplRate = priceList.GetRate("SiirtoajoKpl1", carrySector);
                    extraKm = 0;
                } else { //Yli 10km
                    kplRate = priceList.GetRate("SiirtoajoKpl2", carrySector);
                    extraKm = info.te.tripKmKoneetOn - 10;
                }

                // A ChargedKSContract removes the trip fee and leaves only the extra km.
                if (info.ChargedKSContract) {
                    kplRate = 0;
                }

                float kmRate = priceList.GetRate("SiirtoajoKm", carrySector);
                pb.RateUnit = "€/km";
                pb.RateValue = String.valueOf(info.te.tripKmKoneetOn);
                if (info.te.tripKmKoneetOn > 10) {
                    pb.RateValue = pb.RateValue + "-10 km";
                } else {
                    pb.RateValue = pb.RateValue + " km";
                }
                // The trip fee is charged once, not per drop, for example 4.5 × 2.0 + 80 = 89.0.
                pb.CarryPart = extraKm * kmRate + kplRate;
                BDPrint("SIIRTOAJO KA", pb.CarryPart);
                if (kplRate > 0) {
                    BDPrint(" Ajokerta", kplRate + " €/krt");
                }
                BDPrint(" Km", pb.RateValue);
                if (extraKm > 0) {
                    BDPrint(" Taksa", kmRate + " €/km");
                }
            }

            // Towing is priced on tripKmKoneetOff and added only when positive.
            float hinausKmRate = priceList.GetRate("YhdKm", carrySector);
            float hinausKm = info.te.tripKmKoneetOff;
            pb.CarryKmPrice = hinausKmRate + " €/jkm";
            pb.RateUnit = "€/h";
            float hinausPrice = hinausKmRate * hinausKm;
            if (hinausPrice > 0) {
                BDPrint("LAVETIN HINAUS", ApeMath.round2dec(hinausPrice));
                BDPrint(" Matka", ApeMath.round1dec(hinausKm) + " km");
                BDPrint(" Taksa", pb.CarryKmPrice);
                pb.CarryPart += hinausPrice;
            }

            // Loading time is secondary waiting plus secondary work. info is not changed here, so
            // a recalculation charges it too.
            TimeSpan loadTime = info.WaitHours_secondary.Add(info.WorkHours_secondary);
            // Loading time is charged at YhdHour and added only when positive.
            float loadHourRate = priceList.GetRate("YhdHour", carrySector);

            pb.RateValue = loadTime.Hours() + "h" + loadTime.Minutes() + "min";
            pb.CarryHourPrice = loadHourRate + " €/h";

            float loadPrice = loadTime.TotalHours() * loadHourRate;
            if (loadPrice > 0) {
                BDPrint("KUORM/PURKU TT", ApeMath.round2dec(loadPrice));
                BDPrint(" Aika", pb.RateValue);
                BDPrint(" Taksa", pb.CarryHourPrice);
                pb.CarryPart += loadPrice;
            }
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        BDPrint("", "--------");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }


    /**
     * Fixes the sector to "KY". Transfers are priced per km with a one-off fee, or per hour. Plain
     * or murske runs are priced by km, and waiting and hourwork apply only when not for a
     * subcontractor.
     */
    private PriceBreakdown getPriceTre(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Auto", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate, carryHour2Rate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);

            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }

        // Only the work rate has a type 0 axle override here. The wait rate stays the table value.
        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
        }

        if ((info.TravelType & 128) == 128) {//Yleiset tunnit
            pb.RateUnit = "€/h";
            if (!reCalculate) {
                // Adds TripTimeM into the caller's WorkHours once, and skips this on
                // recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint(" Muut kuljetukset", carryRate + " " + pb.RateUnit);
                pb.Json.put("Tt", carryRate);
            }
        } else if ((info.TravelType & 64) == 64) {
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            pb.MassPart = tonnMass * namedRate;
            pb.CarryPart = 0f;
            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            pb.Json.put("Au", namedRate);
        } else if (!PriceHelper.IsSiirtoType1(info.TravelType) && !PriceHelper.IsSiirtoType2(info.TravelType)) {//Oma ajoneuvo ilman lisäpalveluita
            if (!info.HourworkOnly) {
                final int tkm = (int) info.Distance;
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";
                float kmRate;
                String orderRateInfo;
                // Bit 32 looks the km rate up in sector "MU" instead of "KY".
                if ((info.TravelType & 32) != 0) {
                    kmRate = priceList.GetKmRate(tkm, info.VehicleType, "MU");
                    orderRateInfo = "MURSKE";
                } else {
                    kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                    orderRateInfo = "AU";
                }
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                pb.CarryPart = 0f;
                if (pb.MassPart > 0) {
                    BDPrint(orderRateInfo, pb.MassPart);
                    BDPrint(" Matka", tkm + " km");
                    BDPrint(" Taksa", pb.TonnRate);
                }
                pb.Json.put("Au", kmRate);
            } else {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            }
        } else {
            String siirtoType = "";
            float yhdLisa;
            float siirtoKmRate;
            float siirtoKm;

            // Transfer rates apply only for a subcontractor. Otherwise they are zero, so the carry
            // part stays 0.
            if (useToCarrySubContracter) {
                if (PriceHelper.IsSiirtoType1(info.TravelType)) {
                    siirtoType = "Lavetti";
                    yhdLisa = priceList.GetRate("Siirto2Lavetti", carrySector);
                    siirtoKmRate = priceList.GetRate("SiirtoKmLavetti", carrySector);
                } else {
                    siirtoType = "Vaihtolava+Lavetti";
                    yhdLisa = priceList.GetRate("Siirto2Lava", carrySector);
                    siirtoKmRate = priceList.GetRate("SiirtoKmLavaLavet", carrySector);
                }
                siirtoKm = info.te.tripKmKoneetOn;
            } else {
                yhdLisa = 0;
                siirtoKmRate = 0;
                siirtoKm = 0;
            }

            if (!info.CarryTripIsTimeBased) {
                if (useToCarrySubContracter) {
                    int drops = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                    // The one-off fee applies only when every loaded machine has been dropped and
                    // at least one drop happened since the last stop. Otherwise the fee is zeroed
                    // and only km are charged.
                    if (info.te.totalKonePudotukset == info.te.totalKoneLastaukset && drops > 0) {
                        BDPrint("Kaikki purettu", drops + " kpl");
                        pb.RateUnit = "€/krt";
                    } else {
                        pb.RateUnit = "€/km";
                        yhdLisa = 0;
                    }
                } else {
                    yhdLisa = 0;
                }

                pb.RateValue = ApeMath.round1dec(siirtoKm) + " km";
                // For example 22.5 km × 2.0 + 150 = 195.0.
                pb.CarryPart = siirtoKm * siirtoKmRate + yhdLisa;
                if (pb.CarryPart > 0) {
                    BDPrint("SIIRTO", pb.CarryPart);
                    BDPrint(" Tyyppi", siirtoType);
                    if (siirtoKmRate > 0) {
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Taksa", siirtoKmRate + " €/km");
                    }
                    BDPrint(" Kertahinta", yhdLisa);
                }
                pb.Json.put("KsKrt", yhdLisa);
                pb.Json.put("Kskm", siirtoKmRate);
            } else if (info.CarryTripIsTimeBased) {
                pb.RateUnit = "€/h";
                float siirtoTuntihinta = priceList.GetRate("SiirtoTuntiLavetti", carrySector);
                TimeSpan siirtoTime = TimeSpan.FromSeconds(info.te.tripTimeKoneetOn);
                pb.CarryPart = siirtoTime.TotalHours() * siirtoTuntihinta;
                pb.Json.put("Kstt", siirtoTuntihinta);
                BDPrint("SIIRTO TUNTITYÖNÄ", pb.CarryPart);
                BDPrint(" Taksa", siirtoTuntihinta + " €/h");
                BDPrint(" Aika", PriceHelper.HHMM(siirtoTime));
            }

            // Own-vehicle transfers also carry a km-based mass price unless hourwork-only.
            if (!useToCarrySubContracter && !info.HourworkOnly) {
                final int tkm = (int) info.Distance;
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                BDPrint("AU", pb.MassPart);
                BDPrint(" Matka", tkm + " km");
                BDPrint(" Taksa", pb.TonnRate);
                pb.Json.put("Au", kmRate);
            }
        }

        // Subcontractor jobs get no waiting or primary hourwork charge.
        if (!useToCarrySubContracter) {
            pb.WaitHourPrice = orderRate + " €/h";
            pb.WorkHourPrice = carryRate + " €/h";
            pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
            pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

            if (pb.WaitingPrice > 0) {
                BDPrint("ODOTUS", pb.WaitingPrice);
                BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WaitHourPrice);
                pb.Json.put("Od", orderRate);
            }
            if (pb.HourworkPrice > 0) {
                BDPrint("TT", pb.HourworkPrice);
                BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WorkHourPrice);
                pb.Json.put("Tt", carryRate);
            }
        }

        // Secondary work under a minute is ignored. Above that, it is priced at the type 2 work
        // table, and it overwrites the WorkHourPrice label and Json "Tt".
        if (info.WorkHours_secondary.TotalSeconds() > 59) {
            carryHour2Rate = priceList.GetTimeRate("WorkTime", 2, carrySector);
            pb.WorkHourPrice = carryHour2Rate + " €/h";
            float carryHour2Price = info.WorkHours_secondary.TotalHours() * carryHour2Rate;
            BDPrint("KSTT", ApeMath.round2dec(carryHour2Price));
            BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
            pb.HourworkPrice += carryHour2Price;
            pb.Json.put("Tt", carryHour2Rate);
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }


    /**
     * Fixes the sector to "KY" and applies no guaranteed tonnage. The Contract code picks wait,
     * work and transfer rates. Mass pricing runs for plain travel and, after a transfer charge,
     * for transfers too, unless the job is for a subcontractor.
     */
    private PriceBreakdown getPriceLahti(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter, String Contract) throws Exception {
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        // The actual load is charged, with no minimum applied.
        final float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Auto", info.VehicleType);
        BDPrint("Sopimus", Contract);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate, siirtoRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            }
        }

        switch (Contract) {
            case "KTi":
                // KTi prices waiting at KTiWaitTime, and prices hourwork at the transfer hourly
                // rate as well.
                orderRate = priceList.GetRate("KTiWaitTime", carrySector);
                siirtoRate = priceList.GetRate("KTiSiirtoHour", carrySector);
                carryRate = siirtoRate;
                break;
            case "LTi":
                // LTi changes the work rate only for type 2 vehicles.
                if (info.VehicleType == 2) {
                    carryRate = priceList.GetRate("LTiWorkTime2", carrySector);
                }
                siirtoRate = priceList.GetRate("LTiSiirtoHour", carrySector);
                break;
            case "TT":
                BDPrint("Tuntiauto", carryRate + " €/h");
                // fall through
            default:
                // "TT" and "Sor" have no transfer rate, so any transfer time costs 0 under them.
                siirtoRate = 0;
                break;
        }

        boolean massPricing = false;
        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            pb.RateUnit = "€/h";
            if (!reCalculate) {
                // Adds TripTimeM into the caller's WorkHours once, and skips this on
                // recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint("Muu ajo", carryRate + " " + pb.RateUnit);
            }
        } else if ((info.TravelType & 4) == 0 && (info.TravelType & 2) == 0) {
            if ((info.TravelType & 64) != 0) {
                float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                pb.RateUnit = "€/t";
                pb.RateValue = tonnMass + " t";
                pb.TonnRate = namedRate + " €/t";
                pb.MassPart = namedRate * tonnMass;
                pb.CarryPart = 0f;
                BDPrint("KIINTEÄ", pb.MassPart);
                BDPrint(" Taksa", pb.TonnRate);
            } else {
                massPricing = true;
            }
        } else { //Oma ajoneuvo konelavetuksella tai -purulla
            // The transfer charges TripTimeS plus secondary work, both at siirtoRate. For example,
            // 1.5 h + 0.5 h at 80 €/h gives 160.
            TimeSpan ts = TimeSpan.FromSeconds(info.TripTimeS);
            pb.CarryHourPrice = siirtoRate + " €/h";
            pb.RateUnit = "€/h";
            pb.RateValue = ts.Hours() + "h " + ts.Minutes() + "min";
            pb.CarryPart = ts.TotalHours() * siirtoRate;
            BDPrint("SIIRTOAJO", pb.CarryPart);
            BDPrint(" Taksa", pb.CarryHourPrice);
            BDPrint(" Aika", pb.RateValue);

            TimeSpan secondary = info.WorkHours_secondary;
            pb.RateValue = secondary.Hours() + "h " + secondary.Minutes() + "min";
            float carryHour2Price = siirtoRate * secondary.TotalHours();
            pb.CarryPart += carryHour2Price;
            BDPrint("KSTT", ApeMath.round2dec(carryHour2Price));
            BDPrint(" Taksa", pb.CarryHourPrice);
            BDPrint(" Aika", pb.RateValue);
            // A transfer still gets the mass price below when not for a subcontractor.
            massPricing = true;
        }

        if (massPricing && !useToCarrySubContracter) {
            String massSector = "KY";
            String orderRateInfoString = "AU";
            float carrySectorMultiplier = 1.0f;
            // Bit 8 takes precedence over bit 32 and halves the rate, so 4.0 €/t becomes 2.0. Bit
            // 32 switches the lookup to sector "MU" without a multiplier.
            if ((info.TravelType & 8) != 0) {
                orderRateInfoString = "PALUUK -50%";
                carrySectorMultiplier = 0.5f;
            } else if ((info.TravelType & 32) != 0) {
                massSector = "MU";
                orderRateInfoString = "MU";
                BDPrint("MURSKE", "");
            }
            if (!info.HourworkOnly) {
                final int tkm = (int) info.Distance;
                pb.RateUnit = "€/km";
                pb.RateValue = tkm + " km";
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, massSector) * carrySectorMultiplier;
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                if (pb.MassPart > 0) {
                    BDPrint(orderRateInfoString, pb.MassPart);
                    BDPrint(" Matka", tkm + " km");
                    BDPrint(" Taksa", pb.TonnRate);
                }
            }
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        float secondaryWaitPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * orderRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint(" Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY". It prices hourwork, transfers by time or by km plus time, plain
     * mass runs, and combined runs by km plus time. Secondary waiting on km-based transfers is
     * split into the first two hours and the rest.
     */
    private PriceBreakdown getPriceJoensuu(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Kok m.", (int) info.te.totalKilometers + " km");
        // Here the end time is the current clock, not info.EndTime.
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + "-" + SDF_TIME.format(new Date()));
        BDPrint("Auto", getCarTypeName(info.VehicleType));

        float orderRate, carryRate;
        float carryHourRate; // tuntihinta pyydetylle lisätyölle

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma", tonnMass + " tn");
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
                BDPrint("Akselit", AXLE_COUNT);
            }
        } else if (info.VehicleType == 2) {
            // Type 2 vehicles also take an axle-specific work rate when the key exists.
            String namedPriceCarAxles = "WorkTime2." + AXLE_COUNT;
            if (priceList.NamedPriceExists(namedPriceCarAxles, carrySector)) {
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
                BDPrint("Akselit", AXLE_COUNT);
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int pricingQualifiers = lavetti + oma + (info.TravelType & 1); //Hinnoittelutyyppi

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            pb.RateUnit = "€/h";
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            // For combined travel (qualifiers 3 or 5), hours are billed at SiirtoajoLavetti unless
            // a named price is selected.
            float lavettiRate = pricingQualifiers != 3 && pricingQualifiers != 5 ? carryRate : priceList.GetRate("SiirtoajoLavetti", carrySector);
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint("Muut tuntityöt", carryRate + " " + pb.RateUnit);
                carryHourRate = carryRate;
            } else {
                // Requested extra minutes keep the vehicle work rate, while WorkHours use
                // lavettiRate.
                carryHourRate = carryRate;
                carryRate = lavettiRate;
            }
        } else if (pricingQualifiers != 3 && pricingQualifiers != 5) {
            if (lavetti == 4 || oma == 2) {
                TimeSpan ts = TimeSpan.FromSeconds(info.TripTimeS);
                float siirtoHourRate;

                // Bit 2 takes precedence over bit 4 when picking the transfer keys.
                if (info.CarryTripIsTimeBased) {
                    String siirtoType;
                    if ((info.TravelType & 2) != 0) {
                        siirtoHourRate = priceList.GetRate("SiirtoajoNuppi", carrySector);
                        siirtoType = "Nuppi";
                    } else if ((info.TravelType & 4) != 0) {
                        siirtoHourRate = priceList.GetRate("SiirtoajoLavetti", carrySector);
                        siirtoType = "Lavetti";
                    } else {
                        siirtoType = "";
                        siirtoHourRate = 0;
                    }
                    pb.CarryHourPrice = siirtoHourRate + " €/h";
                    pb.CarryKmPrice = pb.CarryHourPrice;
                    pb.RateUnit = "€/h";
                    pb.RateValue = ts.Hours() + "h " + ts.Minutes() + "min";
                    pb.CarryPart = ts.TotalHours() * siirtoHourRate;
                    pb.MassPart = 0f;
                    BDPrint("SIIRTOAJO", pb.CarryPart);
                    BDPrint(" Tyyppi", siirtoType);
                    BDPrint(" Taksa", pb.CarryHourPrice);
                    BDPrint(" Kesto", pb.RateValue);
                    // Time-based transfers bill all waiting at the transfer hourly rate.
                    orderRate = siirtoHourRate;
                } else {
                    // Km-based transfers charge DistanceS at the km rate plus TripTimeS at the _25
                    // hourly rate, for example 40 × 1.5 + 1.2 × 50 = 120.
                    float carryDistanceS = info.DistanceS;
                    BDPrint("Yli 25km siirto", "€/km");
                    float carryKmRate;
                    String siirtoType;
                    if ((info.TravelType & 2) != 0) {
                        carryKmRate = priceList.GetRate("SiirtoajoNuppi_km", carrySector);
                        siirtoHourRate = priceList.GetRate("SiirtoajoNuppi_25", carrySector);
                        siirtoType = "Nuppi";
                    } else if ((info.TravelType & 4) != 0) {
                        carryKmRate = priceList.GetRate("SiirtoajoLavetti_km", carrySector);
                        siirtoHourRate = priceList.GetRate("SiirtoajoLavetti_25", carrySector);
                        siirtoType = "Lavetti";
                    } else {
                        siirtoType = "";
                        carryKmRate = 0;
                        siirtoHourRate = 0;
                    }
                    pb.CarryHourPrice = siirtoHourRate + "€/h";
                    pb.CarryKmPrice = carryKmRate + "€/km";
                    pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;
                    pb.RateUnit = "€/km";
                    pb.RateValue = ApeMath.round1dec(carryDistanceS) + " km";
                    pb.CarryPart = carryKmRate * carryDistanceS + ts.TotalHours() * siirtoHourRate;
                    pb.MassPart = 0f;
                    BDPrint("SIIRTOAJO", pb.CarryPart);
                    BDPrint(" Tyyppi", siirtoType);
                    BDPrint(" Matka", pb.RateValue);
                    BDPrint(" Aika", ts.Hours() + "h" + ts.Minutes() + "min");
                    BDPrint(" Taksa", pb.CarryKmPrice);
                }

                // Secondary work uses siirtoHourRate, which is the _25 rate in km mode.
                pb.CarryHourPrice = siirtoHourRate + " €/h";
                pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * siirtoHourRate;
                pb.CarryPart += pb.CarryHour2Price;
                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", pb.CarryHour2Price);
                    BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                    BDPrint(" Taksa", pb.CarryHourPrice);
                }
                carryHourRate = carryRate;
            } else { //Oma ajoneuvo ilman lisäpalveluita
                if (!info.HourworkOnly) {
                    final int tkm = (int) info.Distance;
                    pb.RateUnit = "€/km";
                    pb.RateValue = tkm + " km";

                    float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                    pb.MassPart = tonnMass * kmRate;
                    pb.TonnRate = kmRate + " €/t";
                    pb.CarryPart = 0f;
                    pb.TransitExtra = 0f;

                    BDPrint("AU €", pb.MassPart());
                    BDPrint(" AU km", pb.RateValue);
                    BDPrint(" Taksa", pb.TonnRate);
                    BDPrint(" Sektori", carrySector);
                } else {
                    pb.RateUnit = "€/h";
                    pb.RateValue = "TT";
                }
                carryHourRate = carryRate;
            }
        } else { //YHDISTELMÄ
            // Combined runs always use the lavetti keys, on the km since the last stop and the
            // larger of the two trip times.
            TimeSpan ts = TimeSpan.FromSeconds(Math.max(info.TripTimeS, info.TripTimeM));
            float carryDistance = info.te.totalKilometers - info.te.lastStopKilometers;
            float yhdHourRate = priceList.GetRate("SiirtoajoLavetti_25", carrySector);
            float yhdKmRate = priceList.GetRate("SiirtoajoLavetti_km", carrySector);
            float lavettiRate = priceList.GetRate("SiirtoajoLavetti", carrySector);
            pb.CarryHourPrice = yhdHourRate + "€/h";
            pb.CarryKmPrice = yhdKmRate + "€/km";
            pb.WorkHourPrice = lavettiRate + "€/h";
            pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;
            pb.RateUnit = "€/km";
            pb.RateValue = ApeMath.round1dec(carryDistance) + " km";
            pb.CarryPart = yhdKmRate * carryDistance + yhdHourRate * ts.TotalHours();
            pb.MassPart = 0f;
            BDPrint("YHDISTELMÄAJO", pb.CarryPart);
            BDPrint(" Matka", pb.RateValue);
            BDPrint(" Aika ", ts.Hours() + "h" + ts.Minutes() + "min");
            BDPrint(" Taksa", pb.CarryKmPrice);

            pb.CarryHourPrice = lavettiRate + " €/h";
            // Secondary work in combined runs is priced at SiirtoajoLavetti.
            pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * lavettiRate;
            pb.CarryPart += pb.CarryHour2Price;
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", pb.CarryHour2Price);
                BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
            }
            carryHourRate = carryRate;
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT €", pb.WaitingPrice());
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT €", pb.HourworkPrice());
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        // km-perusteisessa siirrossa KS-odotusta laskutetaan enintään 2 h normaalitaksalla
        float secondaryWaitPrice;
        // For example, 3.5 h of secondary waiting in km mode charges 2 h at orderRate. Time-based
        // transfers charge all 3.5 h.
        if (!info.CarryTripIsTimeBased) {
            secondaryWaitPrice = Math.min(info.WaitHours_secondary.TotalHours(), 2) * orderRate;
        } else {
            secondaryWaitPrice = info.WaitHours_secondary.TotalHours() * orderRate;
        }
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS €", ApeMath.round2dec(secondaryWaitPrice));
            if (!info.CarryTripIsTimeBased && info.WaitHours_secondary.Hours() >= 2) {
                BDPrint(" Kesto", "2h");
            } else {
                BDPrint(" Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            }
            BDPrint(" Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        // Charges the hours beyond two at a separate rate, so 3.5 h adds 1.5 h × overRate. Bit 2
        // takes precedence over bit 4, and with neither bit nothing extra is charged.
        if (info.WaitHours_secondary.TotalHours() > 2 && !info.CarryTripIsTimeBased) {
            if ((info.TravelType & 2) != 0) {
                float overRate = priceList.GetRate("SiirtoOdotusNuppi2h", carrySector);
                float overHours = info.WaitHours_secondary.TotalHours() - 2;
                TimeSpan overTime = TimeSpan.FromHours(overHours);
                float overPrice = overHours * overRate;
                BDPrint("KS-ODOTUS(YLI 2h) €", ApeMath.round2dec(overPrice));
                BDPrint(" Kesto", overTime.Hours() + "h" + overTime.Minutes() + "min");
                BDPrint(" Taksa", overRate + " €/h");
                pb.WaitingPrice += overPrice;
            } else if ((info.TravelType & 4) != 0) {
                float overRate = priceList.GetRate("SiirtoOdotusLavetti2h", carrySector);
                float overHours = info.WaitHours_secondary.TotalHours() - 2;
                TimeSpan overTime = TimeSpan.FromHours(overHours);
                float overPrice = overHours * overRate;
                BDPrint("KS-ODOTUS(YLI 2h) €", ApeMath.round2dec(overPrice));
                BDPrint(" Kesto", overTime.Hours() + "h" + overTime.Minutes() + "min");
                BDPrint(" Taksa", overRate + " €/h");
                pb.WaitingPrice += overPrice;
            }
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        if (info.ExtraHourworkMinutes > 0) {
            BDPrint();
            // Priced at carryHourRate, which each branch set to the vehicle or named work rate.
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(carryHourRate * info.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", info.ExtraHourworkMinutes + " min");
        }
        if (info.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", info.ExtraKilometers + " km");
        }

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY" and takes type 0 rates directly from axle keys. Hourwork with a
     * transfer bill the on-time separately at the transfer rate. Other types are priced as fixed,
     * plain mass, transfer or combined runs.
     */
    private PriceBreakdown getPriceLpr(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        // The actual load is charged, with no minimum applied.
        final float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate, carryHour2Rate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);
        }

        // Stays zero unless the hourwork transfer case sets it, so the extra charge computed from
        // it below is 0 elsewhere.
        TimeSpan ts = new TimeSpan();

        // Type 0 vehicles read the axle keys directly, with no table fallback.
        if (info.VehicleType == 0) {
            String namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
            carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);

            namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
            orderRate = priceList.GetRate(namedPriceCarAxles, carrySector);
        } else {
            orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
            carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int pricingQualifiers = lavetti + oma + (info.TravelType & 1); //Hinnoittelutyyppi

        if ((info.TravelType & 128) == 128) { //Yleiset tunnit
            pb.RateUnit = "€/h";

            if ((info.TravelType & 4) == 4) {
                // The on-time is charged separately at the transfer rate. Only tripTimeKoneetOff
                // goes into WorkHours, once.
                ts = TimeSpan.FromSeconds(info.te.tripTimeKoneetOn);
                if (!reCalculate) {
                    info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.te.tripTimeKoneetOff));
                }
                carryHour2Rate = priceList.GetRate("SiirtoajoLMK", carrySector);
                pb.CarryHour2Price = carryHour2Rate;
                pb.CarryHourPrice = pb.CarryHour2Price + " €/h";
            } else if ((info.TravelType & 2) == 2) {
                ts = TimeSpan.FromSeconds(info.te.tripTimeKoneetOn);
                if (!reCalculate) {
                    info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.te.tripTimeKoneetOff));
                }
                carryHour2Rate = priceList.GetRate("SiirtoajoOma", carrySector);
                pb.CarryHour2Price = carryHour2Rate;
                pb.CarryHourPrice = pb.CarryHour2Price + " €/h";
            } else {
                if (!reCalculate) {
                    info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
                }
                // The Hiab0 and Vaihtolava0 selections resolve to axle-specific keys, for example
                // "Hiab0.3".
                if ("Hiab0".equals(info.SelectedNamedPrice)) {
                    carryRate = priceList.GetRate("Hiab0." + AXLE_COUNT, carrySector);
                    BDPrint("HIAB", carryRate + " " + pb.RateUnit);
                } else if ("Vaihtolava0".equals(info.SelectedNamedPrice)) {
                    carryRate = priceList.GetRate("Vaihtolava0." + AXLE_COUNT, carrySector);
                    BDPrint("Vaihtolava", carryRate + " " + pb.RateUnit);
                } else if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                    carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                    BDPrint("Muut tuntityöt", carryRate + " " + pb.RateUnit);
                }
                carryHour2Rate = 0;
            }
        } else {
            if ((info.TravelType & 64) == 64) {
                float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                pb.RateUnit = "€/t";
                pb.RateValue = tonnMass + " t";
                pb.TonnRate = namedRate + " €/t";
                pb.MassPart = namedRate * tonnMass;
                pb.CarryPart = 0f;
                BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            } else if (pricingQualifiers != 3 && pricingQualifiers != 5) {
                if (lavetti != 4 && oma != 2) { //Oma ajoneuvo ilman lisäpalveluita
                    float carrySectorMultiplier = 1.0f;
                    if ((info.TravelType & 32) != 0) {
                        carrySectorMultiplier = 1 - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE", (-MURSKEAJO_ALENNUS) * 100 + "%");
                    }
                    if (!info.HourworkOnly) {
                        final int tkm = (int) info.Distance;
                        pb.RateUnit = "€/km";
                        pb.RateValue = tkm + " km";
                        float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                        pb.MassPart = tonnMass * kmRate;
                        pb.TonnRate = kmRate + " €/t";
                        pb.CarryPart = 0f;
                        pb.TransitExtra = 0f;
                        BDPrint("AU", pb.MassPart);
                        BDPrint(" Matka", tkm + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        BDPrint(" Sektori", carrySector);
                    } else {
                        pb.RateUnit = "€/h";
                        pb.RateValue = "TT";
                    }
                } else { //Oma ajoneuvo konelavetuksella tai -purulla
                    TimeSpan siirtoTime = TimeSpan.FromSeconds(info.TripTimeS);
                    float siirtoRate;
                    // Km mode applies only to own-vehicle transfers without bit 4. Lavetti
                    // transfers are always priced by time.
                    if (!info.CarryTripIsTimeBased && (info.TravelType & 4) == 0) {
                        float carryDistanceS = info.DistanceS;
                        BDPrint("Yli 15km siirto", "€/km");
                        float carryKmRate = priceList.GetRate("SiirtoajoOma_Km", carrySector);
                        siirtoRate = priceList.GetRate("SiirtoYli15km", carrySector);
                        pb.CarryHourPrice = siirtoRate + "€/h";
                        pb.CarryKmPrice = carryKmRate + "€/km";
                        pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;
                        pb.RateUnit = "€/km";
                        pb.RateValue = ApeMath.round1dec(carryDistanceS) + " km";
                        // For example 30 km × 1.2 + 1.5 h × 60 = 126.0.
                        pb.CarryPart = carryKmRate * carryDistanceS + siirtoTime.TotalHours() * siirtoRate;
                        pb.MassPart = 0f;
                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", "Oma");
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Aika", siirtoTime.Hours() + "h" + siirtoTime.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryKmPrice);
                    } else {
                        String lavettiType;
                        if ((info.TravelType & 4) != 0) {
                            siirtoRate = priceList.GetRate("SiirtoajoLMK", carrySector);
                            lavettiType = "LMK";
                            // setIsErikoisAjo adds the YhdLMKLisa supplement to the LMK hourly
                            // rate.
                            if (info.te.setIsErikoisAjo) {
                                siirtoRate += priceList.GetRate("YhdLMKLisa", carrySector);
                            }
                        } else if ((info.TravelType & 2) != 0) {
                            siirtoRate = priceList.GetRate("SiirtoajoOma", carrySector);
                            lavettiType = "Oma";
                        } else {
                            lavettiType = "";
                            siirtoRate = 0;
                        }
                        pb.CarryHourPrice = siirtoRate + " €/h";
                        pb.CarryKmPrice = pb.CarryHourPrice;
                        pb.RateUnit = "€/h";
                        pb.RateValue = siirtoTime.Hours() + "h " + siirtoTime.Minutes() + "min";
                        pb.CarryPart = siirtoTime.TotalHours() * siirtoRate;
                        pb.MassPart = 0f;
                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", lavettiType);
                        BDPrint(" Taksa", pb.CarryHourPrice);
                        BDPrint(" Kesto", pb.RateValue);
                    }
                    pb.CarryHourPrice = siirtoRate + " €/h";
                    // Secondary work is charged at the same transfer rate and added to CarryPart.
                    pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * siirtoRate;
                    pb.CarryPart += pb.CarryHour2Price;
                    if (pb.CarryHour2Price > 0) {
                        BDPrint("KSTT", pb.CarryHour2Price);
                        BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryHourPrice);
                    }
                }
            } else { //YHDISTELMÄ
                // Combined runs charge the larger trip time at the Yhd rate, with the LMK
                // supplement applied to special runs.
                TimeSpan siirtoTime = TimeSpan.FromSeconds(Math.max(info.TripTimeS, info.TripTimeM));
                float yhdRate;
                String lavettiType;
                if ((info.TravelType & 4) != 0) {
                    yhdRate = priceList.GetRate("YhdLMK", carrySector);
                    lavettiType = "LMK";
                    if (info.te.setIsErikoisAjo) {
                        yhdRate += priceList.GetRate("YhdLMKLisa", carrySector);
                    }
                } else if ((info.TravelType & 2) != 0) {
                    yhdRate = priceList.GetRate("YhdOma", carrySector);
                    lavettiType = "Oma";
                } else {
                    lavettiType = "";
                    yhdRate = 0;
                }
                pb.RateUnit = "€/h";
                pb.CarryHourPrice = yhdRate + " €/h";
                pb.RateValue = siirtoTime.Hours() + "h " + siirtoTime.Minutes() + "min";
                pb.MassPart = 0f;
                pb.CarryPart = siirtoTime.TotalHours() * yhdRate;
                BDPrint("AKS", pb.CarryPart);
                BDPrint(" Lavetti", lavettiType);
                BDPrint(" Aika", pb.RateValue);
                BDPrint(" Taksa", pb.CarryHourPrice);

                pb.CarryHourPrice = yhdRate + " €/h";
                pb.CarryHour2Price = info.WorkHours_secondary.TotalHours() * yhdRate;
                pb.CarryPart += pb.CarryHour2Price;
                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", pb.CarryHour2Price);
                    BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                    BDPrint(" Taksa", pb.CarryHourPrice);
                }
            }
            // Resetting this rate means no extra KSTT line is charged for non-hourwork types.
            carryHour2Rate = 0;
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";

        // For example 1.5 h of on-time at 90 €/h gives 135.0, which is added to HourworkPrice even
        // when it is 0.
        float carryHour2Price = ApeMath.round2dec(ts.TotalHours() * carryHour2Rate);
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }
        if (carryHour2Price > 0) {
            BDPrint("KSTT", carryHour2Price);
            BDPrint(" Kesto", ts.Hours() + "h" + ts.Minutes() + "min");
            BDPrint(" Taksa", carryHour2Rate + " €/h");
        }
        pb.HourworkPrice += carryHour2Price;

        float secondaryWaitPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * orderRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint("  Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Uses info.Sector for time rates, but always reads piece and km rates from "KY". Special runs
     * with lavetti or oma are billed by time. Subcontractor transfers are billed per machine, per
     * intermediate stop and per km beyond the short-transfer limit.
     */
    private PriceBreakdown getPriceSova(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = info.Sector;
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", info.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        float orderRate, carryRate;

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma t", tonnMass);
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        orderRate = priceList.GetTimeRate("WaitTime", info.VehicleType, carrySector);
        carryRate = priceList.GetTimeRate("WorkTime", info.VehicleType, carrySector);

        if (info.VehicleType == 0) {
            String namedPriceCarAxles;
            try {
                namedPriceCarAxles = "WorkTime0." + AXLE_COUNT;
                // If GetRate throws for the axle key, the exception is swallowed and the table
                // rate stays.
                carryRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            } catch (Exception exp) {
            }

            try {
                namedPriceCarAxles = "WaitTime0." + AXLE_COUNT;
                orderRate = priceList.GetRate(namedPriceCarAxles, carrySector);
            } catch (Exception exp) {
            }
        }

        int lavetti = info.TravelType & 4; //Onko Lavetti
        int oma = info.TravelType & 2; //Onko Oma ajoneuvo
        int yhd = info.TravelType & 1; //Onko Yhdistelmä
        int pricingQualifiers = lavetti + oma + yhd; //Hinnoittelutyyppi

        // Only lavetti or oma jobs marked setIsErikoisAjo go to the special-run branch.
        if ((lavetti != 4 && oma != 2) || !info.te.setIsErikoisAjo) {
            if ((info.TravelType & 128) != 0) { //Yleiset tunnit
                if (!reCalculate) {
                    info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
                }
                pb.RateUnit = "€/h";
                pb.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";
                BDPrint("TUNTITYÖAJO", pb.RateValue);
                // Hourwork uses the sovaWorkTime table in place of the work rate found above.
                carryRate = priceList.GetTimeRate("sovaWorkTime", info.VehicleType, carrySector);
            } else if ((info.TravelType & 64) != 0) {
                float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                pb.RateUnit = "€/t";
                pb.RateValue = tonnMass + " t";
                pb.TonnRate = namedRate + " €/t";
                pb.MassPart = namedRate * tonnMass;
                pb.CarryPart = 0f;
                BDPrint("RC-ROUHE", pb.MassPart);
                BDPrint(" Taksa", pb.TonnRate);
            } else if ((lavetti != 4 && oma != 2) || !useToCarrySubContracter) {
                // Mass pricing needs bit 1 and no subcontractor. Other types in this branch add no
                // charge here.
                if (yhd == 1 && !useToCarrySubContracter) {
                    float carrySectorMultiplier = 1.0f;
                    // Uses the total km rather than info.Distance.
                    final int tkm = (int) info.te.totalKilometers;
                    if ((info.TravelType & 32) != 0) {
                        carrySectorMultiplier = 1 - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE x", carrySectorMultiplier);
                    }
                    if (!info.HourworkOnly) {
                        // Qualifiers 3 or 5 reach here only with lavetti or oma and no
                        // subcontractor. They are charged one sovaKplKone fee instead of a mass
                        // price.
                        if (pricingQualifiers != 3 && pricingQualifiers != 5) {
                            pb.RateUnit = "€/km";
                            pb.RateValue = "€/t";
                            float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector) * carrySectorMultiplier;
                            pb.MassPart = tonnMass * kmRate;
                            pb.TonnRate = kmRate + " €/t";
                            BDPrint("AU", pb.MassPart);
                            BDPrint(" Matka", tkm + " km");
                            BDPrint(" Taksa", pb.TonnRate);
                            BDPrint(" Sektori", carrySector);
                        } else {
                            pb.CarryPart = priceList.GetRate("sovaKplKone", "KY");
                            pb.TonnRate = String.valueOf(pb.CarryPart);
                            BDPrint("YHDISTELMÄAJO", pb.CarryPart);
                            BDPrint(" Massa", "1 x", pb.TonnRate);
                        }
                    }
                }
            } else { //Oma ajoneuvo konelavetuksella tai -purulla
                int drops = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                // Stops since the last one, minus one, never below 0. Going from 4 to 7 stops
                // gives 2.
                int valiLastaukset = Math.max(info.te.totalPysahdykset - info.te.lastStopPysahdykset - 1, 0);
                int valiPurut;
                // One intermediate drop is charged only when some machines remain loaded after
                // dropping. A final drop of all machines adds none.
                if (drops == 0) {
                    valiPurut = 0;
                } else if (info.te.totalKonePudotukset == info.te.totalKoneLastaukset) {
                    BDPrint("Loppupurku", "");
                    valiPurut = 0;
                } else {
                    BDPrint("Välipurku", "");
                    valiPurut = 1;
                }

                int firstMachines;
                // drops is reused to hold the extra-machine count. Three drops give first 1 and
                // extra 2.
                if (!info.ChargedKSContract) {
                    int extraMachines = Math.max(drops - 1, 0);
                    firstMachines = Math.max(drops - extraMachines, 0);
                    drops = extraMachines;
                } else {
                    firstMachines = 0;
                }

                // lähisiirtoalueen ylittävä matka
                float overKm = Math.max(info.te.totalKilometers
                        - Math.max(SOVA_LAHISIIRTO_MAX_KM, info.te.lastStopKilometers), 0);
                // Piece rates always come from sector "KY", whatever info.Sector is.
                float lisakonePrice = priceList.GetRate("sovaKplLisakone", "KY") * drops;
                float konePrice = priceList.GetRate("sovaKplKone", "KY") * firstMachines;
                float valiLastausPrice = priceList.GetRate("sovaKplVali", "KY") * valiLastaukset;
                float valiPurkuPrice = priceList.GetRate("sovaKplVali", "KY") * valiPurut;
                pb.CarryPart = lisakonePrice + konePrice + valiLastausPrice + valiPurkuPrice;
                BDPrint(firstMachines, "kpl", konePrice);
                BDPrint("+", drops, "kpl", lisakonePrice);
                if (valiLastaukset > 0) {
                    BDPrint("Välilastaus ", valiLastaukset, "kpl", valiLastausPrice);
                }
                if (valiPurut > 0) {
                    BDPrint("Välipurku ", valiPurut, "kpl", valiPurkuPrice);
                }
                if (overKm > 0) {
                    // Below the long-transfer limit the price is rounded after multiplying, for
                    // example 20 km × 1.8 = 36.0.
                    if (info.te.totalKilometers < SOVA_PITKASIIRTO_MAX_KM) {
                        float kmRate;
                        if (info.te.setIsHinaus) {
                            kmRate = priceList.GetRate("sovaLavettiKm", "KY");
                        } else {
                            kmRate = priceList.GetRate("sovaNuppiKm", "KY");
                        }
                        float kmPrice = ApeMath.round2dec(kmRate * overKm);
                        BDPrint("KM-HINTA", kmPrice);
                        BDPrint(" Taksa", kmRate + " €/km");
                        BDPrint(" Matka", ApeMath.round1dec(overKm) + " km");
                        pb.CarryPart += kmPrice;
                    } else {
                        float kmRate;
                        if (info.te.setIsHinaus) {
                            kmRate = priceList.GetRate("sovaLavettiKm200", "KY");
                        } else {
                            kmRate = priceList.GetRate("sovaNuppiKm200", "KY");
                        }
                        // Here the distance is rounded to one decimal before multiplying.
                        float kmPrice = ApeMath.round1dec(overKm) * kmRate;
                        BDPrint("KM-HINTA", kmPrice);
                        BDPrint(" Taksa", kmRate + " €/km");
                        BDPrint(" Matka", ApeMath.round1dec(overKm) + " km");
                        pb.CarryPart += kmPrice;
                    }
                }
                // Secondary work counts only above 60 s. Towed jobs use the type 2 rate and others
                // the type 0 rate.
                if (info.WorkHours_secondary.TotalSeconds() > 60.0) {
                    int rateVehicleType = info.te.setIsHinaus ? 2 : 0;
                    float ksttRate = priceList.GetTimeRate("sovaWorkTime", rateVehicleType, carrySector);
                    float ksttPrice = info.WorkHours_secondary.TotalHours() * ksttRate;
                    BDPrint("KSTT", ApeMath.round2dec(ksttPrice));
                    BDPrint(" Taksa", ApeMath.round2dec(ksttRate) + " €/h");
                    BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                    pb.CarryPart += ksttPrice;
                }
                try {
                    // Transfers bill waiting at the type 0 sovaWorkTime rate. If the lookup
                    // throws, the earlier wait rate stays.
                    orderRate = priceList.GetTimeRate("sovaWorkTime", 0, carrySector);
                } catch (Exception exp) {
                }
            }
        } else { //Erikoisajo
            String erikoisAjoNimi;
            if (info.te.setIsHinaus) {
                carryRate = priceList.GetTimeRate("sovaWorkTime", 2, carrySector);
                erikoisAjoNimi = "lavetti";
            } else {
                carryRate = priceList.GetTimeRate("sovaWorkTime", 0, carrySector);
                erikoisAjoNimi = "nuppi";
            }
            TimeSpan ts = TimeSpan.FromSeconds(info.TripTimeS);
            pb.RateUnit = "€/h";
            pb.RateValue = ts.Hours() + "h" + ts.Minutes() + "min";
            // Special runs charge TripTimeS at the vehicle's sovaWorkTime rate as the mass part,
            // rounded to two decimals.
            pb.MassPart = ApeMath.round2dec(ts.TotalHours() * carryRate);
            pb.CarryPart = 0f;

            BDPrint("ERIKOISAJO", pb.MassPart);
            BDPrint(" Tyyppi", erikoisAjoNimi);
            BDPrint(" Taksa", carryRate + pb.RateUnit);
            BDPrint(" Aika", pb.RateValue);
        }

        pb.WaitHourPrice = orderRate + " €/h";
        pb.WorkHourPrice = carryRate + " €/h";
        pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        float secondaryWaitPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * orderRate);
        if (secondaryWaitPrice > 0) {
            BDPrint("KS-ODOTUS", secondaryWaitPrice);
            BDPrint("  Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondaryWaitPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHT", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Fixes the sector to "KY". Rates come from capacity classes of the vehicle's maximum weight,
     * and the guaranteed load is 80 % of that weight. Subcontractor transfers are priced by
     * subtype, machine count and km, and short or hourwork-only runs are billed by time.
     */
    private PriceBreakdown getPriceJkl(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;
        // Type 2 uses MAX_WEIGHT_KASETTI_T and every other type uses MAX_WEIGHT_NUPPI_T.
        final float maxWeight = (info.VehicleType == 2 ? MAX_WEIGHT_KASETTI_T : MAX_WEIGHT_NUPPI_T);

        // takuukuorma on 80 % kantavuudesta
        final float minWeight = 0.8f * maxWeight;
        // Applies even to empty runs. With a 20 t maximum, the guarantee is 16 t, so a 12 t load
        // is charged as 16 t.
        if (tonnMass < minWeight) {
            tonnMass = minWeight;
        }
        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Tyyppi", info.VehicleType);
        BDPrint("Takuu   ", minWeight + " tn");

        // Finds index i with bound[i] <= maxWeight < bound[i+1]. For example 20 gives index 2,
        // labelled "16.0-21.0", with key "WorkTime.2", and 44 gives index 9.
        float[] kantavuusluokat = new float[]{7, 9, 16, 21, 24, 30, 34, 37, 39, 43, 45, 99};
        String kantavuusTaso = "";
        int firstMachines = 0;
        int luokka;
        for (luokka = 0; luokka < kantavuusluokat.length - 1; luokka++) {
            if (maxWeight >= kantavuusluokat[luokka] && maxWeight < kantavuusluokat[luokka + 1]) {
                kantavuusTaso = kantavuusluokat[luokka] + "-" + kantavuusluokat[luokka + 1];
                break;
            }
        }
        // Weights below 7 or at least 99 match no class, so the loop ends at 11. Index 0 is then
        // used and the label stays empty.
        if (luokka >= kantavuusluokat.length - 1) {
            luokka = 0;
        }

        BDPrint("Kantavuus", kantavuusTaso + " tn");

        float orderRate, carryRate;

        // Rates come only from the class keys. There is no vehicle-type table fallback.
        carryRate = priceList.GetRate("WorkTime." + luokka, carrySector);
        orderRate = priceList.GetRate("WaitTime." + luokka, carrySector);

        if (PriceHelper.IsTuntityo(info.TravelType)) {
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                carryRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint("Muu ajo", carryRate + " " + pb.RateUnit);
            }
            pb.Json.put("Tt", carryRate);
        } else if ((info.TravelType & 64) != 0) {
            BDPrint("LOHKO", "Kiinteä €/t");
            float namedRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
            pb.RateUnit = "€/t";
            pb.RateValue = tonnMass + " t";
            pb.TonnRate = namedRate + " €/t";
            pb.MassPart = tonnMass * namedRate;
            pb.CarryPart = 0f;
            BDPrint("KIINTEÄ", pb.MassPart);
            BDPrint(" Taksa", pb.TonnRate);
            pb.Json.put("Au", namedRate);
        } else if (PriceHelper.HasSiirto(info.TravelType) && useToCarrySubContracter) {
            // Three drops give first 1 and extra 2. Under ChargedKSContract every drop is an
            // extra.
            int drops = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
            int extraMachines;
            if (!info.ChargedKSContract) {
                extraMachines = Math.max(drops - 1, 0);
                firstMachines = Math.max(drops - extraMachines, 0);
            } else {
                extraMachines = drops;
            }

            if (PriceHelper.IsYhdistelma(info.TravelType)) {
                BDPrint("LOHKO", "Yhdistelmäajo");
                float firstRate = priceList.GetRate("KS>20Yhd1", carrySector);
                float extraRate = priceList.GetRate("KS>20Yhd2", carrySector);
                float matkaRate = priceList.GetRate("KS>20YhdKm", carrySector);
                float lisakoneet = extraRate * extraMachines;
                // For example 1 × 200 + 2 × 80 + 30 km × 2.0 = 420.0.
                pb.CarryPart = firstMachines * firstRate + lisakoneet + info.te.tripKmKoneetOn * matkaRate;
                BDPrint("SIIRTOAJO AKS ", pb.CarryPart);
                if (firstMachines > 0) {
                    BDPrint(" 1. kone   ", firstRate + "€");
                }
                if (extraMachines > 0) {
                    BDPrint(" lisäkoneet", lisakoneet + "€");
                }
                BDPrint(" Matka", ApeMath.round1dec(info.te.tripKmKoneetOn) + "km x " + matkaRate + "€");
                pb.Json.put("KsKpl", firstRate);
                pb.Json.put("Kskm", matkaRate);
            } else if (PriceHelper.IsSiirtoType1(info.TravelType)) {
                BDPrint("LOHKO", "Siirtoajo <20km");
                BDPrint("Purku", drops + " kpl");
                // The trip fee applies only when all loaded machines are dropped and at least one
                // drop happened since the last stop.
                if (drops > 0 && info.te.totalKonePudotukset == info.te.totalKoneLastaukset) {
                    float krtRate;
                    if (info.te.setSiirtoSubType == CARRYSUBTYPE_NUPPI_JKL) {
                        krtRate = priceList.GetRate("KS<20Nuppi", carrySector);
                    } else if (info.te.setSiirtoSubType == CARRYSUBTYPE_VAUNU_JKL) {
                        krtRate = priceList.GetRate("KS<20Vaunu", carrySector);
                    } else {
                        krtRate = priceList.GetRate("KS<20Yhd", carrySector);
                    }
                    pb.CarryPart = krtRate;
                    BDPrint("SIIRTOAJO", pb.CarryPart);
                    BDPrint(" Taksa", krtRate + "€/krt");
                    pb.Json.put("KsKrt", krtRate);
                }
            } else if (PriceHelper.IsSiirtoType2(info.TravelType)) {
                BDPrint("LOHKO", "Siirtoajo >20km");
                BDPrint("Purku", drops + " kpl");
                // For the NUPPI subtype, the trip fee applies only when everything is dropped, and
                // the on-km are always charged.
                if (info.te.setSiirtoSubType == CARRYSUBTYPE_NUPPI_JKL) {
                    float krtRate;
                    if (drops > 0 && info.te.totalKonePudotukset == info.te.totalKoneLastaukset) {
                        krtRate = priceList.GetRate("KS>20Nuppi", carrySector);
                    } else {
                        krtRate = 0;
                    }
                    float matkaRate = priceList.GetRate("KS>20NuppiKm", carrySector);
                    pb.CarryPart = info.te.tripKmKoneetOn * matkaRate + krtRate;
                    BDPrint("SIIRTOAJO NUPP", pb.CarryPart);
                    if (krtRate > 0) {
                        BDPrint(" Kerta", krtRate + "€/krt");
                    }
                    BDPrint(" Matka", ApeMath.round1dec(info.te.tripKmKoneetOn) + "km");
                    BDPrint(" Taksa", matkaRate + "€/km");
                    pb.Json.put("KsKrt", krtRate);
                    pb.Json.put("Kskm", matkaRate);
                } else if (info.te.setSiirtoSubType == CARRYSUBTYPE_VAUNU_JKL) {
                    float firstRate = priceList.GetRate("KS>20Vaunu1", carrySector);
                    float extraRate = priceList.GetRate("KS>20Vaunu2", carrySector);
                    float matkaRate = priceList.GetRate("KS>20VaunuKm", carrySector);
                    float lisakoneet = extraRate * extraMachines;
                    pb.CarryPart = firstMachines * firstRate + lisakoneet + info.te.tripKmKoneetOn * matkaRate;
                    BDPrint("SIIRTOAJO VAUN", pb.CarryPart);
                    if (firstMachines > 0) {
                        BDPrint(" 1. kone   ", firstRate + "€");
                    }
                    if (extraMachines > 0) {
                        BDPrint(" lisäkoneet", lisakoneet + "€");
                    }
                    BDPrint(" Matka", ApeMath.round1dec(info.te.tripKmKoneetOn) + "km x " + matkaRate + "€");
                    pb.Json.put("KsKpl", firstRate);
                    pb.Json.put("Kskm", matkaRate);
                } else if (info.te.setSiirtoSubType == CARRYSUBTYPE_YHDISTELMA_JKL) {
                    float firstRate = priceList.GetRate("KS>20Yhd1", carrySector);
                    float extraRate = priceList.GetRate("KS>20Yhd2", carrySector);
                    float matkaRate = priceList.GetRate("KS>20YhdKm", carrySector);
                    float lisakoneet = extraRate * extraMachines;
                    pb.CarryPart = firstMachines * firstRate + lisakoneet + info.te.tripKmKoneetOn * matkaRate;
                    BDPrint("SIIRTOAJO YHDI", pb.CarryPart);
                    if (firstMachines > 0) {
                        BDPrint(" 1. kone   ", firstRate + "€");
                    }
                    if (extraMachines > 0) {
                        BDPrint(" lisäkoneet", lisakoneet + "€");
                    }
                    BDPrint(" Matka", ApeMath.round1dec(info.te.tripKmKoneetOn) + "km x " + matkaRate + "€");
                    pb.Json.put("KsKpl", firstRate);
                    pb.Json.put("Kskm", matkaRate);
                }
            }
        } else { //Oma ajoneuvo ilman lisäpalveluita
            final int tkm = (int) info.Distance;
            // Runs of 15 km or more are mass priced. Shorter runs, and hourwork-only runs, add
            // TripTimeM into WorkHours once.
            if (!info.HourworkOnly && tkm >= 15) {
                pb.RateUnit = "€/t";
                pb.RateValue = tkm + " km";
                String orderRateInfo = (info.TravelType & 32) != 0 ? "MURSKE" : "AU";
                float kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                pb.MassPart = tonnMass * kmRate;
                pb.TonnRate = kmRate + " €/t";
                BDPrint(orderRateInfo, pb.MassPart);
                BDPrint(" Matka", tkm + " km");
                BDPrint(" Taksa", pb.TonnRate);
                pb.Json.put("Au", kmRate);
            } else {
                TimeSpan ts = TimeSpan.FromSeconds(info.TripTimeM);
                if (!reCalculate) {
                    info.WorkHours = info.WorkHours.Add(ts);
                }
                pb.RateUnit = "€/h";
                pb.RateValue = tkm + " km";
                BDPrint("MASSA", "AJO TT");
                BDPrint(" Ajoaika", ts.Hours() + "h" + ts.Minutes() + "min");
            }
        }

        // Subcontractor jobs get no waiting or primary hourwork charge.
        if (!useToCarrySubContracter) {
            pb.WaitHourPrice = orderRate + " €/h";
            pb.WorkHourPrice = carryRate + " €/h";
            pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
            pb.HourworkPrice = info.WorkHours.TotalHours() * carryRate;

            if (pb.WaitingPrice > 0) {
                BDPrint("ODOTUS", pb.WaitingPrice);
                BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WaitHourPrice);
                pb.Json.put("Od", orderRate);
            }
            if (pb.HourworkPrice > 0) {
                BDPrint("TT", pb.HourworkPrice);
                BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WorkHourPrice);
                pb.Json.put("Tt", carryRate);
            }
        }

        if (info.WorkHours_secondary.TotalSeconds() > 59) {
            // The key ends with the transfer subtype number, for example "SWorkTime2". Work under
            // a minute is ignored.
            float carryHour2Rate = priceList.GetRate("SWorkTime" + info.te.setSiirtoSubType, carrySector);
            pb.WorkHourPrice = carryHour2Rate + "€/h";
            float carryHour2Price = info.WorkHours_secondary.TotalHours() * carryHour2Rate;
            BDPrint("KSTT", ApeMath.round2dec(carryHour2Price));
            BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
            pb.HourworkPrice += carryHour2Price;
            pb.Json.put("Kstt", carryHour2Rate);
        }

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }


    /**
     * Fixes the sector to "KY". Rates come from vehicle type, from the summed maximum weights and
     * from axles. Hourwork may use mass-specific rates, and transfers are billed per km plus a
     * machine fee shared across drops. Mass runs apply return-load multipliers by vehicle type.
     */
    private PriceBreakdown getPricePori(TransportInfo info, PricingMethod pricingMethod, boolean useToCarrySubContracter) throws Exception {
        if (priceList == null) { throw new Exception("ei hinnastoa ladattuna!"); }
        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        // Starts from an empty JSONObject, so only keys written below appear.
        pb.Json = new JSONObject();

        String carrySector = "KY";
        float tonnMass = (float) (info.CargoLeftFront + info.CargoLeftRear) / 1000;

        float orderRate, carryRate, hourRate;

        // For example 20 + 26 = 46, which is at most 50, so the _50 keys are used. Above 50 the
        // _60 keys are used.
        if (info.VehicleType == 2) {
            log.debug("Max weight: " + (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T) + " tn");
            if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                carryRate = priceList.GetRate("WorkTime2_50", carrySector);
                orderRate = priceList.GetRate("WaitTime2_50", carrySector);
            } else {
                carryRate = priceList.GetRate("WorkTime2_60", carrySector);
                orderRate = priceList.GetRate("WaitTime2_60", carrySector);
            }
        } else if (info.VehicleType == 1) {
            carryRate = priceList.GetRate("WorkTime1", carrySector);
            orderRate = priceList.GetRate("WaitTime1", carrySector);
        } else {
            // Type 0 and any other type number use the axle keys.
            carryRate = priceList.GetRate("WorkTime0." + AXLE_COUNT, carrySector);
            orderRate = priceList.GetRate("WaitTime0." + AXLE_COUNT, carrySector);
        }

        if (tonnMass > 0.1f) {
            BDPrint("Kuorma", tonnMass + " tn");
            if (info.VehicleType == 2) {
                tonnMass = Math.max(MIN_CARGO_LOAD_KASETTI_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            } else {
                tonnMass = Math.max(MIN_CARGO_LOAD_T, tonnMass);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }

        BDPrint("Väli ", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Tyyppi", info.VehicleType);
        BDPrint("Takuu ", tonnMass + " tn");

        if (PriceHelper.IsTuntityo(info.TravelType)) {
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";

            if (!reCalculate) {
                // Adds TripTimeM into the caller's WorkHours once, and skips this on
                // recalculation.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            }

            // Only the Massa_TT and Kiviaines_TT selections switch to mass hourwork rates. Any
            // existing named price then overrides the result.
            if (!info.SelectedNamedPrice.equals("Massa_TT") && !info.SelectedNamedPrice.equals("Kiviaines_TT")) {
                hourRate = carryRate;
            } else if (info.VehicleType == 2) {
                if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                    hourRate = priceList.GetRate("MassaTT_50", carrySector);
                } else {
                    hourRate = priceList.GetRate("MassaTT_60", carrySector);
                }
            } else if (info.VehicleType == 1) {
                hourRate = priceList.GetRate("MassaTT1", carrySector);
            } else {
                hourRate = priceList.GetRate("MassaTT." + AXLE_COUNT, carrySector);
            }
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, carrySector)) {
                hourRate = priceList.GetRate(info.SelectedNamedPrice, carrySector);
                BDPrint("Muu ajo", hourRate + " " + pb.RateUnit);
            }
            pb.Json.put("Tt", hourRate);

        } else {
            if (PriceHelper.HasSiirto(info.TravelType) && useToCarrySubContracter) {
                int pudotukset = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;

                if (PriceHelper.IsSiirtoType1(info.TravelType)) {
                    BDPrint("LOHKO ", "Siirtoajo nuppi");
                    BDPrint("Purku", pudotukset + " kpl");
                    float krtRate;
                    // The machine fee applies only when there are drops and the transfer is
                    // time-based. Km-based transfers charge distance only.
                    if (pudotukset > 0 && info.CarryTripIsTimeBased) {
                        // konekohtainen kertahinta jaetaan saman kuorman purkujen kesken
                        if (info.te.totalPysahdykset != 1 && info.te.totalPurut < info.te.totalPysahdykset) {
                            // With 4 stops, 1 unload, 2 drops and 1 drop before the last stop,
                            // purkuCount is 2 and the fee is rate/2 + rate/3.
                            int purkuCount = Math.min(info.te.totalPysahdykset - info.te.totalPurut, pudotukset);
                            krtRate = 0;
                            for (int purku = 1; purku <= purkuCount; purku++) {
                                krtRate += priceList.GetRate("SiirtoajoNuppiKone", carrySector)
                                        / (info.te.lastStopKonePudotukset + purku);
                            }
                        } else {
                            // Otherwise the fee is divided by the unload count plus one, so 2
                            // earlier unloads give rate/3.
                            krtRate = priceList.GetRate("SiirtoajoNuppiKone", carrySector) / (info.te.totalPurut + 1);
                        }
                    } else {
                        krtRate = 0;
                    }
                    float matkaRate;
                    // Time-based transfers use the base per-km key. Others use the key ending
                    // "120".
                    if (info.CarryTripIsTimeBased) {
                        matkaRate = priceList.GetRate("SiirtoajoNuppi", carrySector);
                    } else {
                        matkaRate = priceList.GetRate("SiirtoajoNuppi120", carrySector);
                    }
                    // Combined travel charges the full Distance, and other transfers charge
                    // DistanceS.
                    if (PriceHelper.IsYhdistelma(info.TravelType)) {
                        pb.CarryPart = info.Distance * matkaRate + krtRate;
                    } else {
                        pb.CarryPart = info.DistanceS * matkaRate + krtRate;
                    }
                    if (info.CarryTripIsTimeBased) {
                        BDPrint("SIIRTOAJO <120km", pb.CarryPart);
                        BDPrint(" Taksa", krtRate + "€/krt " + matkaRate + "€/km");
                    } else {
                        BDPrint("SIIRTOAJO >120km", pb.CarryPart);
                        BDPrint(" Taksa", matkaRate + "€/km");
                    }
                    pb.Json.put("KsKrt", krtRate);
                    pb.Json.put("KsKm", matkaRate);
                } else if (PriceHelper.IsSiirtoType2(info.TravelType)) {
                    BDPrint("LOHKO ", "Siirtoajo lavetti");
                    BDPrint("Purku", pudotukset + " kpl");
                    float krtRate;
                    if (pudotukset > 0 && info.CarryTripIsTimeBased) {
                        if (info.te.totalPysahdykset != 1 && info.te.totalPurut < info.te.totalPysahdykset) {
                            int purkuCount = Math.min(info.te.totalPysahdykset - info.te.totalPurut, pudotukset);
                            krtRate = 0;
                            for (int purku = 1; purku <= purkuCount; purku++) {
                                krtRate += priceList.GetRate("SiirtoajoLavettiKone", carrySector)
                                        / (info.te.lastStopKonePudotukset + purku);
                            }
                        } else {
                            krtRate = priceList.GetRate("SiirtoajoLavettiKone", carrySector) / (info.te.totalPurut + 1);
                        }
                    } else {
                        krtRate = 0;
                    }
                    float matkaRate;
                    if (info.CarryTripIsTimeBased) {
                        matkaRate = priceList.GetRate("SiirtoajoLavetti", carrySector);
                    } else {
                        matkaRate = priceList.GetRate("SiirtoajoLavetti120", carrySector);
                    }
                    if (PriceHelper.IsYhdistelma(info.TravelType)) {
                        pb.CarryPart = info.Distance * matkaRate + krtRate;
                    } else {
                        pb.CarryPart = info.DistanceS * matkaRate + krtRate;
                    }
                    if (info.CarryTripIsTimeBased) {
                        BDPrint("SIIRTOAJO <120km", pb.CarryPart);
                        BDPrint(" Taksa", krtRate + "€/krt " + matkaRate + "€/km");
                    } else {
                        BDPrint("SIIRTOAJO >120km", pb.CarryPart);
                        BDPrint(" Taksa", matkaRate + "€/km");
                    }
                    pb.Json.put("KsKrt", krtRate);
                    pb.Json.put("KsKm", matkaRate);
                }
            } else {
                final int tkm = (int) info.Distance;
                if (!info.HourworkOnly) {
                    // paluukuorman kerroin ajoneuvotyypin mukaan
                    float paluuKerroin;
                    // Return loads scale the rate by vehicle type: type 2 by 0.6, type 1 by 0.5
                    // and others by 0.4. A 4.0 €/t rate on type 2 gives 2.4.
                    if ((info.TravelType & 8) != 0) {
                        if (info.VehicleType == 2) {
                            paluuKerroin = 0.6f;
                        } else if (info.VehicleType == 1) {
                            paluuKerroin = 0.5f;
                        } else {
                            paluuKerroin = 0.4f;
                        }
                    } else {
                        paluuKerroin = 1f;
                    }
                    pb.RateUnit = "€/t";
                    pb.RateValue = tkm + " km";
                    // Crushed rock uses the "TH" sector and ignores the return-load multiplier.
                    if ((info.TravelType & 32) != 0) { //Murske
                        float kmRate;
                        // Transfers that are not for a subcontractor get no mass rate.
                        if (!PriceHelper.HasSiirto(info.TravelType)) {
                            kmRate = priceList.GetKmRate(tkm, info.VehicleType, "TH");
                        } else {
                            kmRate = 0;
                        }
                        pb.MassPart = tonnMass * kmRate;
                        pb.TonnRate = kmRate + " €/t";
                        BDPrint("MURSKE", pb.MassPart);
                        BDPrint(" Matka", tkm + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        pb.Json.put("Au", kmRate);
                    } else {
                        float kmRate;
                        if (!PriceHelper.HasSiirto(info.TravelType)) {
                            kmRate = priceList.GetKmRate(tkm, info.VehicleType, carrySector);
                        } else {
                            kmRate = 0;
                        }
                        pb.MassPart = tonnMass * kmRate * paluuKerroin;
                        pb.TonnRate = kmRate * paluuKerroin + " €/t";
                        BDPrint("AU", pb.MassPart);
                        BDPrint(" Matka", tkm + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        if (paluuKerroin < 1) {
                            BDPrint(" Paluukuorma, kerroin", paluuKerroin);
                        }
                        pb.Json.put("Au", kmRate);
                    }
                }
            }
            // Every non-hourwork branch bills hours at the vehicle work rate.
            hourRate = carryRate;
        }

        // Subcontractor jobs get no waiting or primary hourwork charge.
        if (!useToCarrySubContracter) {
            pb.WaitHourPrice = orderRate + " €/h";
            pb.WorkHourPrice = hourRate + " €/h";
            pb.WaitingPrice = info.WaitHours.TotalHours() * orderRate;
            pb.HourworkPrice = info.WorkHours.TotalHours() * hourRate;

            if (pb.WaitingPrice > 0) {
                BDPrint("ODOTUS", pb.WaitingPrice);
                BDPrint(" Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WaitHourPrice);
            }
            if (pb.HourworkPrice > 0) {
                BDPrint("TT", pb.HourworkPrice);
                BDPrint(" Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
                BDPrint(" Taksa", pb.WorkHourPrice);
            }
        }

        // Secondary work over 59 s is charged at hourRate and added to HourworkPrice.
        if (info.WorkHours_secondary.TotalSeconds() > 59) {
            pb.WorkHourPrice = hourRate + "€/h";
            float carryHour2Price = info.WorkHours_secondary.TotalHours() * hourRate;
            BDPrint("KSTT", ApeMath.round2dec(carryHour2Price));
            BDPrint(" Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
            pb.HourworkPrice += carryHour2Price;
            pb.Json.put("Kstt", hourRate);
        }

        if (info.ExtraHourworkMinutes > 0) {
            BDPrint();
            // Priced at carryRate, not at any hourwork rate chosen above.
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(carryRate * info.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", info.ExtraHourworkMinutes + " min");
        }
        if (info.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", info.ExtraKilometers + " km");
        }

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Any type number other than 0 or 1 gives "Kasetti", including unknown values such as 5.
     */
    private String getCarTypeName(int vehicleType) { //autotyyppien nimet

        switch (vehicleType) {
            case 0:
                return "Nuppi";
            case 1:
                return "Rekka";
            default:
                return "Kasetti";
        }
    }

    /**
     * Returns the fixed version label of the calculation rules.
     */
    public String VersionString() {
        return PRICECALC_VERSION_STRING;
    }
}
