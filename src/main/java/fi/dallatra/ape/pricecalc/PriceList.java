/*
 * Loads a price list from an XML document into lookup maps and answers price queries from them.
 * Load must run before any lookup, because it creates the maps, and it rebuilds them on each call.
 * Kilometer tables and named prices are keyed by a sector id and an item id joined with a
 * semicolon, such as A;2. The rate methods build the same key and, except GetRateByAxle and
 * NamedPriceExists, substitute the default sector when the caller gives none. Extras are keyed by
 * id alone and presets by id and material group.
 */
package fi.dallatra.ape.pricecalc;

import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PriceList {
	private static final String TAG = "PriceList";
	private HashMap<String, KilometerPriceTable> kmTables;
	private HashMap<String, PriceEntry> namedPricesTable;
	private HashMap<String, ExtraPriceEntry> extraPricesTable;
	private HashMap<String, PresetEntry>  presetTable;
	private HashMap<String, String> sectorList; // Note: keys equal values in this list..
	private String pricelistDescription = "<Not loaded>";
	/**
	 * Set from the first travel priceGroup this object ever reads. Load does not clear it, so
	 * later loads keep that sector.
	 */
	private String defaultSector = null;

	/**
	 * Returns the live map, not a copy, so changes made through it show up in every later lookup.
	 */
	public HashMap<String, ExtraPriceEntry> getExtraPricesTable(){
        return extraPricesTable;
    }

	/**
	 * The travelPrices and namedPrices sections are required: if either is missing, item(0) is
	 * null and Load throws. Below each priceGroup every child node is cast to Element, so the
	 * document must have no whitespace or other text nodes between those child elements, or the
	 * cast fails.
	 */
	public void Load(Document xmlDoc) {
        Element root = xmlDoc.getDocumentElement();

        pricelistDescription = root.getAttribute("desc");

        // Travel price groups...
        NodeList travelGroupList;
        travelGroupList = ((Element)root.getElementsByTagName("travelPrices").item(0)).getElementsByTagName("priceGroup");
        
        kmTables = new HashMap<String, KilometerPriceTable>();
        namedPricesTable = new HashMap<String, PriceEntry>();
        extraPricesTable = new HashMap<String, ExtraPriceEntry>();
        sectorList = new HashMap<String, String>();
        presetTable = new HashMap<String, PresetEntry>();
        
        for(int j=0;j<travelGroupList.getLength();j++) {
        	Element el;
        	el = (Element)travelGroupList.item(j);
        	
        	String secId = el.getAttribute("id");
        	
        	if (this.defaultSector == null) this.defaultSector = secId;
        	this.sectorList.put(secId, secId);
        	 
        	NodeList kmTableNodes = el.getChildNodes();
        	for(int i=0;i<kmTableNodes.getLength();i++) {
        		// Each child of a travel priceGroup is one kilometer table whose id is the travel
        		// type; its children carry an integer id and a price as text. Example: table 2 in
        		// group A is stored under A;2.
        		el = (Element)kmTableNodes.item(i);
        		String id = el.getAttribute("id");

        		KilometerPriceTable kmTable = new KilometerPriceTable();
        		NodeList priceNodes = el.getChildNodes();
        		for(int k=0;k<priceNodes.getLength();k++) {
        			el = (Element)priceNodes.item(k);
        			kmTable.AddPrice(Integer.parseInt(el.getAttribute("id")), Float.parseFloat(el.getTextContent()));
        		}
        		this.kmTables.put(secId + ";" + id,kmTable);
        	
        	}
        }
        
        //Named prices...
        NodeList namedGroupList;
        namedGroupList = ((Element)root.getElementsByTagName("namedPrices").item(0)).getElementsByTagName("priceGroup");
        
        for(int j=0;j<namedGroupList.getLength();j++) {
        	Element el;
        	el = (Element)namedGroupList.item(j);
        	
        	String secId = el.getAttribute("id");        	
        	this.sectorList.put(secId, secId);

        	NodeList namedPrices = el.getChildNodes();
        	for(int k=0;k<namedPrices.getLength();k++) {
        		el = (Element)namedPrices.item(k);
        		
        		String id = el.getAttribute("id");
        		PriceEntry entry = new PriceEntry();
        		entry.Id = id;
        		entry.Amount = Float.parseFloat(el.getTextContent());
        		entry.Unit = el.getAttribute("unit");
        		entry.Desc = el.getAttribute("desc");
        		// Example: entry X in group A is stored under A;X, which is the key GetRate("X",
        		// "A") looks up.
        		this.namedPricesTable.put(secId + ";" + id,entry);
        	}
        }
        
        // Add extras (extralist, optional)
        
        Element el = (Element)root.getElementsByTagName("extraPrices").item(0);

        if (el != null) {
	        NodeList extraList = el.getElementsByTagName("extra");
	        
	        for(int i = 0; i<extraList.getLength(); i++) {
	        	el = (Element)extraList.item(i);
	        	
	        	ExtraPriceEntry entry = new ExtraPriceEntry();
	        	entry.Id = el.getAttribute("id");
	        	entry.Description = el.getAttribute("desc");
	        	entry.Price = Float.parseFloat(el.getAttribute("price"));
	        	entry.Unit = el.getAttribute("unit");
	        	// Both price and maxvalue must be present and numeric, because parsing an empty
	        	// attribute throws.
	        	entry.MaxAmount = Integer.parseInt(el.getAttribute("maxvalue"));
	        	// Only an exact 0 turns the flag off. A missing attribute reads as an empty string
	        	// and so gives true.
	        	entry.RequireBrief = !(el.getAttribute("requireBrief").equals("0"));
	        	entry.ExtraField = el.getAttribute("extraField");
	        	
	        	this.extraPricesTable.put(entry.Id, entry);
	        }
        }
        
        // Add presets.. (optional)
        el = (Element)root.getElementsByTagName("presets").item(0);

        if (el != null) {
	        NodeList presetList = el.getElementsByTagName("preset");
	        
	        for(int i = 0; i<presetList.getLength(); i++) {
	        	PresetEntry entry;
	        	el = (Element)presetList.item(i);
	        	
	        	entry = new PresetEntry();	        	
	        	entry.Id = el.getAttribute("id");
	        	entry.MateriaaliRyhma = Integer.parseInt(el.getAttribute("materiaaliRyhma"));
	        	entry.Desc = el.getAttribute("desc");
	        	entry.MateriaaliTunnus = el.getAttribute("materiaaliTunnus");
	        	entry.Tyonjohtaja = el.getAttribute("tyonjohtajanumero");
	        	entry.Piiri = el.getAttribute("piirinumero");
	        	entry.Tyonumero = el.getAttribute("tyonumero");
	        	entry.VaakaNro  = el.getAttribute("vaakanumero");
	        	entry.Extra1 = el.getAttribute("extra1");
	        	entry.Extra2 = el.getAttribute("extra2");
	        	entry.Extra3 = el.getAttribute("extra3");
	        	entry.Extra4 = el.getAttribute("extra4");
	        	
	        	// A missing attribute comes back as an empty string
	        	String travelType = el.getAttribute("travelType");
	        	if (travelType != null && !travelType.isEmpty()) {
		        	entry.TravelType = Integer.parseInt(travelType);
	        	} else {
	        		entry.TravelType = 0;
	        	}
	        	
	        	// Example: id P1 in material group 3 is stored under P1;3, and that full key is
	        	// what GetPresetByName must be given.
	        	this.presetTable.put(entry.Id + ";" + entry.MateriaaliRyhma, entry);
	        }
        }
	}
	
	
	/**
	 * With a null or empty sector and a default sector of A, travel type 2 becomes key A;2. The
	 * matching table's GetPrice turns the kilometers into the rate. An unknown key throws rather
	 * than returning a default.
	 */
	public float GetKmRate(int kilometers,int travelType,String sector) throws Exception {
		String code;

		code = (sector == null || sector.isEmpty() ? this.defaultSector : sector) + ";" + travelType; 

		if (!this.kmTables.containsKey(code)) {
			throw new Exception("GetKmRate(" + kilometers + "," + travelType + "," + sector + "): key not found");
		}

		KilometerPriceTable kpt = this.kmTables.get(code);
		return kpt.GetPrice(kilometers);
		
	}	
	
	public float GetRate(String name,String sector) throws Exception
	{
		String code;
		
		if (sector == null || sector.isEmpty()) {
			sector = this.defaultSector;
		}
		
		code = sector + ";" + name;
		
		
		if (!this.namedPricesTable.containsKey(code)) {
			throw new Exception("GetRate(" + code + "): key not found");			
		}
		
		PriceEntry e = this.namedPricesTable.get(code);
		return e.Amount;
	}

	/**
	 * Uses the same key rule as GetRate, but an unknown key returns defVal instead of throwing.
	 */
	public float optGetRate(String name,String sector, float defVal)
	{
		String code;
		
		if (sector == null || sector.isEmpty()) {
			sector = this.defaultSector;
		}
		
		code = sector + ";" + name;
		
		
		if (!this.namedPricesTable.containsKey(code)) {
			return defVal;			
		}
		PriceEntry e = this.namedPricesTable.get(code);
		return e.Amount;
	}	
		
	// Prefers an axle-specific price ("sector;name.axles") over the plain one
	public float GetRateByAxle(String name,String sector,int axles) throws Exception
	{
		// Unlike GetRate, a null or empty sector is not replaced by the default and goes into the
		// key as written. Example: sector A, name X and 4 axles tries A;X.4, then A;X, and throws
		// only when both are absent.
		String code, axleCode;
		float tmpPrice = 0;
		
		axleCode = String.format("%s;%s.%d", sector, name, axles);
		code = String.format("%s;%s", sector, name);
		
		if(this.namedPricesTable.containsKey(axleCode)) {
			tmpPrice = this.namedPricesTable.get(axleCode).Amount;
		} else {
			if (this.namedPricesTable.containsKey(code)) {
				tmpPrice = this.namedPricesTable.get(code).Amount;			
			} else {
				throw new Exception("GetRateByAxle(" + axleCode + "): not found");			
			}
		}
		return tmpPrice;
	}	
	
	
	public float GetTimeRate(String name, int tunnit, String sector) throws Exception {
		String code;
				
		if (sector == null || sector.isEmpty()) {
			sector = this.defaultSector;
		}
		
		// The hour count is appended straight after the name with no separator, so name T with
		// tunnit 8 in sector A looks up A;T8.
		code = sector + ";" + name;
		code += tunnit;
		
		if (!this.namedPricesTable.containsKey(code)) {
			throw new Exception("GetRate(" + code + "): key not found");			
		}
		
		PriceEntry e = this.namedPricesTable.get(code);
		return e.Amount;
		
	}
	
	public boolean NamedPriceExists(String name, String sector) {
		// The sector is used as given, with no default substitution, so a null sector forms the
		// key null;name.
		String code = sector + ";" + name;
		return this.namedPricesTable.containsKey(code);
	}
	
	public Collection<ExtraPriceEntry> GetExtras() {
		// These getters return live views of the HashMap values, in no set order.
		return this.extraPricesTable.values();
	}
	
	public Collection<PriceEntry> GetNamedPrices() {
		return this.namedPricesTable.values();
	}
	
	public Collection<PresetEntry> GetPresets() {
		return this.presetTable.values();
	}
	
	public PresetEntry GetPresetByName(String name) {
		// The name must be the full id;materiaaliRyhma key; an unknown key returns null.
		return this.presetTable.get(name);
	}
	
	
	public String DefaultSector() {
		return this.defaultSector;
	}
	
	public String DescriptionField(){
		return this.pricelistDescription;
	}
	

	
	// Containers for pricelist entries..	
	public class ExtraPriceEntry {
		public String Id;
		public String Description;
		public float Price;
		public int MaxAmount;
		public String Unit;
		public boolean RequireBrief;
		public String ExtraField;
		/**
		 * Starts at zero and is changed by callers. GetExtras hands out the stored entries, so a
		 * count set through them stays until the next Load rebuilds the table.
		 */
		public int AddedCount = 0;
		
		public String toString() {
			return this.Description;
		}
		
		public float SubTotal() {
			// For unit min the count is minutes priced per hour: 90 at price 40 gives 1.5 × 40 =
			// 60. Any other unit multiplies directly: 3 at 12.5 gives 37.5. Entries created by
			// Load never have a null Unit, because a missing attribute reads as empty.
			if (this.Unit.equals("min")) {
				return (((float)this.AddedCount)/60) * this.Price;
			} else {
				return this.AddedCount * this.Price;
			}
		}

		/**
		 * Two entries are equal when their Ids are equal or both null; no other field counts.
		 */
		@Override
		public boolean equals(Object o){
			if(o instanceof ExtraPriceEntry){
				ExtraPriceEntry other = (ExtraPriceEntry)o;
				return other.Id == this.Id || (this.Id != null && this.Id.equals(other.Id));
			}
			else{
				return false;
			}
		}
	}

	public class PriceEntry {
		/**
		 * The entry classes are inner classes, so each instance belongs to an enclosing PriceList.
		 */
		public String Id;
		public float Amount;
		public String Unit;
		public String Desc;
	}

	public class PresetEntry {
		public String Id;
		public int MateriaaliRyhma;
		public String Desc;
		public String 	MateriaaliTunnus;
		public String Tyonjohtaja; 
		public String	Piiri;
		public String	Tyonumero;
		public String	VaakaNro;
		public int		TravelType;
		public String	Extra1;
		public String	Extra2;
		public String	Extra3;
		public String 	Extra4;
	
		public String toString() {
			return this.Desc;
		}
	}
}
