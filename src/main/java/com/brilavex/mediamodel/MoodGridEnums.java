/*
 * Builds read-only lookup maps for a detailed and a simplified mood grid from the string and float
 * tables below, once, when the class is first loaded. Each table row is parsed into an info object
 * and paired, by row index, with an x/y position. Each object is then indexed by category id and
 * by an "energy@valence" key, and detailed objects also by master code. Last, the static block
 * resolves a localized word for each category id through string resources and fills maps in both
 * directions. Static setters can swap any map afterwards, and the getters return whichever map is
 * current.
 */
package com.brilavex.mediamodel;

import android.annotation.SuppressLint;

import com.brilavex.moodid.MoodIDApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Integer-keyed HashMaps would otherwise draw Android's UseSparseArrays lint warning; keeping
 * Map lets the getters return the Map interface.
 */
@SuppressLint("UseSparseArrays")
public class MoodGridEnums {

	/**
	 * Detailed-table rows use energy and valence from 1 to 10, and the simplified table uses 1 to
	 * 5; rows with 0 for both fall outside this range. These are plain mutable statics, not
	 * constants.
	 */
	public static int min_energyValence = 1;
	public static int max_energyValence = 10;
	public static int unknown_energyValence = 0;
	
	/**
	 * Keyed by energy and valence joined with "@", e.g. "1@9" for the first detailed row; when two
	 * rows share a key, the later row replaces the earlier one.
	 */
	private static Map<String, MoodGridDetailedInfo> detailedXYGridLookup;
	private static Map<Integer, MoodGridDetailedInfo> detailedMoodGridLookup;
	private static Map<Integer, MoodGridDetailedInfo> detailedMasterCodeLookup;
	private static Map<String, MoodGridSimplifiedInfo> simplifiedXYGridLookup;
	private static Map<Integer, MoodGridSimplifiedInfo> simplifiedMoodGridLookup;
	/**
	 * Maps each category id to its word object; the reverse map below goes from the word resolved
	 * at class load back to the id, so two categories with the same text keep only the later one.
	 */
	private static Map<Integer, MoodWordDetail> detailedMoodWordLookupMap;
	private static Map<String, Integer> detailedFindMoodIDLookupMap;
	private static Map<Integer, MoodWordSimple> simplifiedMoodWordLocalizedLookupMap;
	private static Map<String, Integer> simplifiedFindMoodIDLookupMap;
	

	/**
	 * Each setter replaces the whole map reference without copying or checking it; after a set,
	 * the getter returns the caller's map, which may be modifiable, instead of the unmodifiable
	 * one built at load.
	 */
	public static void setDetailedXYGridMap(Map<String, MoodGridDetailedInfo> pDetailedXYGridMap) { detailedXYGridLookup = pDetailedXYGridMap; }
	public static void setDetailedMoodGridMap(Map<Integer, MoodGridDetailedInfo> pDetailedMoodGridMap) { detailedMoodGridLookup = pDetailedMoodGridMap ; }
	public static void setDetailedMasterCodeMap(Map<Integer, MoodGridDetailedInfo> pDetailedMasterCodeLookup) { detailedMasterCodeLookup = pDetailedMasterCodeLookup; }
	public static Map<String, MoodGridDetailedInfo> getDetailedXYGridMap() { return detailedXYGridLookup; }
	public static Map<Integer, MoodGridDetailedInfo> getDetailedMoodGridMap() { return detailedMoodGridLookup; }
	public static Map<Integer, MoodGridDetailedInfo> getDetailedMasterCodeMap() { return detailedMasterCodeLookup; }
	public static void setSimplifiedXYGridMap(Map<String, MoodGridSimplifiedInfo> pSimplifiedXYGridMap) { simplifiedXYGridLookup = pSimplifiedXYGridMap; }
	public static Map<String, MoodGridSimplifiedInfo> getSimplifiedXYGridMap() { return simplifiedXYGridLookup; }
	public static void setSimplifiedMoodGridMap(Map<Integer, MoodGridSimplifiedInfo> pSimplifiedMoodGridMap) { simplifiedMoodGridLookup = pSimplifiedMoodGridMap ; }
	public static Map<Integer, MoodGridSimplifiedInfo> getSimplifiedMoodGridMap() { return simplifiedMoodGridLookup ; }
	
	public static void setDetailedMoodWordMap( Map<Integer, MoodWordDetail> pDetailedMoodWordLookupMap ) { detailedMoodWordLookupMap = pDetailedMoodWordLookupMap; }
	public static Map<Integer, MoodWordDetail> getDetailedMoodWordMap() { return detailedMoodWordLookupMap; }
	public static void setDetailedMoodIdLookupMap( Map<String, Integer> pDetailedFindMoodIDLookupMap ) { detailedFindMoodIDLookupMap = pDetailedFindMoodIDLookupMap; }
	public static Map<String, Integer> getDetailedMoodIdLookupMap() { return detailedFindMoodIDLookupMap; }
	public static void setSimplifiedMoodWordLocaleMap( Map<Integer, MoodWordSimple> pSimplifiedMoodWordLookupMap ) { simplifiedMoodWordLocalizedLookupMap = pSimplifiedMoodWordLookupMap; }
	public static Map<Integer, MoodWordSimple> getSimplifiedMoodWordLocaleMap() { return simplifiedMoodWordLocalizedLookupMap; }
	public static void setSimplifiedMoodIdLookupMap( Map<String, Integer> pSimplifiedFindMoodIDLookupMap ) { simplifiedFindMoodIDLookupMap = pSimplifiedFindMoodIDLookupMap; }
	public static Map<String, Integer> getSimplifiedMoodIdLookupMap() { return simplifiedFindMoodIDLookupMap; }


    /**
     * Binds a category id to an Android string resource found by name at construction. The
     * resource id is looked up once, but the text is fetched anew on every getWord call, so it
     * follows the context's current configuration.
     */
    public static class MoodWord {
    	
    	private int moodCatId;
    	private int resID ;

    	public MoodWord(int pCat) {
    		moodCatId = -1;
    		resID = -1;
    		moodCatId = pCat;
    		
    		// string resources are named "id" + category id
    		resID = getResourceId("id" + moodCatId, "string", MoodIDApplication.getAppContext().getPackageName());

    	}
    	
      	public int moodCatId() { return moodCatId; }
      	/**
      	 * When no resource matched, the stored id is 0 and getString throws
      	 * Resources.NotFoundException.
      	 */
      	public String getWord() { return MoodIDApplication.getAppContext().getString(resID); }
      	
    
      	/**
      	 * Resolves a resource id by name, type and package via Resources.getIdentifier, which
      	 * returns 0, not -1, when nothing matches; -1 comes back only when the lookup itself
      	 * throws, after the stack trace is printed.
      	 */
      	private int getResourceId(String pVariableName, String pResourcename, String pPackageName)
        {
            int resID = -1;
        	try {
                resID = MoodIDApplication.getAppContext().getResources().getIdentifier(pVariableName, pResourcename,
                    pPackageName);
            } catch (Exception e) {
                e.printStackTrace();
                resID = -1;
            }
            return resID;
        }

    	
	} 
	
    /**
     * Adds nothing to MoodWord; the separate type lets the detailed and simplified word maps be
     * typed apart.
     */
    public static class MoodWordDetail extends MoodWord {
    
        public MoodWordDetail(int pCat)
        {
        		super(pCat);
        }
		
	}
	
    public static class MoodWordSimple extends MoodWord {
    
        public MoodWordSimple(int pCat)
        {
        		super(pCat);
        }
    	
	}
	
	/**
	 * Holds the fields shared by both grid kinds: category id, energy and valence levels, master
	 * code and x/y position. The fields are protected and have no setters, so values are fixed
	 * after construction.
	 */
	public static class MoodGridInfo
	{		
		protected int moodCategoryId;
		protected int energy;
		protected int valence;
		protected int moodMasterCode;
		/**
		 * Positions in the tables lie between -1 and 1.
		 */
		protected float gridX;
		protected float gridY;
		
		public MoodGridInfo(int pMoodCatId, int pEnergy, int pValence, int pMoodMasterCode, float pGridX, float pGridY) {
    		super();
    		moodCategoryId = pMoodCatId;
    		energy = pEnergy;
    		valence = pValence;
    		moodMasterCode = pMoodMasterCode;
    		gridX  = pGridX;
    		gridY = pGridY;
    	}
    
    	public int moodCategoryId() { return moodCategoryId; }
    	public int energy() { return energy; }
    	public int valence() { return valence; }
    	public int moodMasterCode() { return moodMasterCode; }
    	public float gridX() { return gridX; }
    	public float gridY() { return gridY; }

	}

	// moodcat, energy, valence, master code, x, y, child cats
	public static class MoodGridSimplifiedInfo extends MoodGridInfo {
		
		/**
		 * Holds the four detailed category ids that the static block reads from fields 4 to 7; the
		 * array is stored as passed, and the getter hands out that same array.
		 */
		protected int[] moodChildCatIds;
		
		public MoodGridSimplifiedInfo(int pMoodCatId, int pEnergy, int pValence, int pMoodMasterCode, float pGridX, float pGridY, int[] pChildCat) {
    		super(pMoodCatId, pEnergy, pValence, pMoodMasterCode, pGridX, pGridY);
    		moodChildCatIds = pChildCat;
    	}

    	public int[] moodChildCatIds() { return moodChildCatIds; }
    	
	
	}

	// moodcat, energy, valence, master code, x, y, parent
	public static class MoodGridDetailedInfo extends MoodGridInfo
	{		
		/**
		 * Holds the category id of a simplified row, e.g. 65322 for the first four detailed rows,
		 * matching the simplified row whose child ids are those four.
		 */
		protected int moodParentCatId;
    
    	public MoodGridDetailedInfo(int pMoodCatId, int pEnergy, int pValence, int pMoodMasterCode, float pGridX, float pGridY, int pParentCat ) {
    		super(pMoodCatId, pEnergy, pValence, pMoodMasterCode, pGridX, pGridY);
    		moodParentCatId = pParentCat;
    	}
    	
    	public int moodParentCatId() { return moodParentCatId; }

	}
	
	/**
	 * Only the static block reads this table, and it sets the table to null afterwards. The 42966
	 * row, which names itself as parent, and the all-zero last row are parsed like any other row.
	 */
	@SuppressWarnings("unused")
	private static String[] detailedValueTable = new String[] { 
		
		// cat id, energy, valence, master code, parent cat id
		"42967,1,9,34154,65322",
		"42969,2,9,34156,65322",
		"65334,2,10,34157,65322",
		"42972,1,10,34159,65322",
		"42975,4,7,34163,65323",
		"42982,3,8,34168,65323",
		"65335,4,8,34170,65323",
		"42986,3,7,34173,65323",
		"42977,1,5,34164,65324",
		"42978,2,6,34165,65324",
		"42979,1,6,34167,65324",
		"43009,2,5,34196,65324",
		"65336,1,7,34161,42942",
		"42974,1,8,34162,42942",
		"43063,2,8,34405,42942",
		"65337,2,7,34166,42942",
		"42987,3,9,34175,42946",
		"65338,3,10,34176,42946",
		"43073,4,10,34414,42946",
		"65339,4,9,34415,42946",
		"43060,5,3,34402,65325",
		"65340,6,4,34371,65325",
		"65341,6,3,34388,65325",
		"43046,5,4,34390,65325",
		"42985,4,5,34172,42954",
		"43015,3,5,34204,42954",
		"43017,3,6,34207,42954",
		"43018,4,6,34208,42954",
		"65342,5,6,34179,42947",
		"42990,6,6,34180,42947",
		"42992,6,5,34181,42947",
		"42993,5,5,34182,42947",
		"43008,3,3,34195,65326",
		"42988,3,4,34178,65326",
		"43010,4,3,34197,65326",
		"43006,4,4,34193,65326",
		"43003,3,1,34190,65327",
		"43004,3,2,34191,65327",
		"43005,4,1,34192,65327",
		"43011,4,2,34199,65327",
		"42994,1,1,34183,42948",
		"42995,2,2,34184,42948",
		"42996,2,1,34185,42948",
		"42997,1,2,34186,42948",
		"42971,1,4,34158,42949",
		"42999,1,3,34187,42949",
		"65343,2,4,34188,42949",
		"43001,2,3,34189,42949",
		"43022,6,1,34214,65328",
		"65344,5,2,34215,65328",
		"43023,5,1,34216,65328",
		"43012,6,2,34200,65328",
		"65345,8,2,34373,65329",
		"43028,8,1,34374,65329",
		"65346,7,2,34372,65329",
		"43025,7,1,34217,65329",
		"65347,7,6,34201,42953",
		"43013,8,6,34203,42953",
		"43016,7,5,34205,42953",
		"65348,8,5,34410,42953",
		"43019,7,3,34211,42955",
		"65349,7,4,34212,42955",
		"65350,8,4,34213,42955",
		"65351,8,3,34376,42955",
		"43030,9,4,34375,42951",
		"43036,10,3,34381,42951",
		"43037,10,4,34383,42951",
		"43007,9,3,34194,42951",
		"65352,9,2,34395,42958",
		"43032,10,2,34377,42958",
		"43033,9,1,34378,42958",
		"43034,10,1,34379,42958",
		"43035,10,7,34380,65330",
		"65353,10,8,34382,65330",
		"43039,9,8,34384,65330",
		"43040,9,7,34385,65330",
		"65354,9,10,34386,42960",
		"43042,10,9,34387,42960",
		"65355,9,9,34389,42960",
		"43053,10,10,34397,42960",
		"43050,9,6,34393,42961",
		"43051,10,6,34394,42961",
		"65356,10,5,34396,42961",
		"43056,9,5,34398,42961",
		"42983,5,7,34169,42945",
		"43057,6,8,34399,42945",
		"43058,6,7,34400,42945",
		"43059,5,8,34401,42945",
		"43061,8,8,34403,65331",
		"43062,8,7,34404,65331",
		"43064,7,7,34406,65331",
		"43065,7,8,34407,65331",
		"43067,7,10,34408,65332",
		"43068,7,9,34409,65332",
		"43070,8,9,34411,65332",
		"43071,8,10,34412,65332",
		"65357,6,9,34391,65333",
		"43048,5,10,34392,65333",
		"43072,6,10,34413,65333",
		"43076,5,9,34416,65333",
		"42966,0,0,34417,42966",
		"0,0,0,0,0"
	};
	
	// one x/y pair per row of detailedValueTable
	private static float[] detailedMoodGridXYPositions = new float[] {
		-0.37425458F, 0.3722261F,
		-0.54665726F, 0.42558235F,
		-0.44775432F, 0.57653856F,
		-0.6428995F, 0.5782486F,
		-0.119317465F, -0.031499077F,
		-0.29205272F, 0.020770395F,
		-0.1604184F, 0.14422877F,
		-0.028784087F, 0.26768717F,
		-0.7282349F, -0.17391117F,
		-0.9017247F, -0.1206424F,
		-0.5964223F, -0.05041852F,
		-0.76915514F, 0.001858834F,
		-0.9011453F, 0.12493676F,
		-0.8587533F, 0.30035764F,
		-0.67829156F, 0.30212396F,
		-0.78256875F, 0.46395922F,
		-0.2927931F, 0.6690403F,
		-0.5439966F, 0.72920483F,
		-0.38935387F, 0.82223815F,
		-0.20900579F, 0.8288817F,
		-0.03711559F, -0.38295478F,
		-0.21012111F, -0.33158106F,
		-0.07821653F, -0.20722693F,
		0.05341779F, -0.08376855F,
		-0.46478796F, 0.07303987F,
		-0.6382981F, 0.12614076F,
		-0.33315367F, 0.19649825F,
		-0.50588894F, 0.24876772F,
		0.22615305F, -0.13603802F,
		0.35778737F, -0.012579633F,
		0.18505211F, 0.039689835F,
		0.012316851F, 0.091959305F,
		-0.3825861F, -0.27841583F,
		-0.55532134F, -0.22614637F,
		-0.25095177F, -0.15495746F,
		-0.42368704F, -0.102687985F,
		-0.300558F, -0.67071056F,
		-0.002368663F, -0.5600486F,
		-0.18114705F, -0.53539395F,
		-0.34239918F, -0.45435497F,
		-0.32588297F, -0.8493953F,
		-0.4871351F, -0.76835626F,
		-0.6292181F, -0.6570819F,
		-0.46181014F, -0.5896716F,
		-0.7465408F, -0.51995075F,
		-0.5190228F, -0.41573358F,
		-0.6869615F, -0.3495986F,
		-0.85974795F, -0.29749873F,
		0.028242566F, -0.9093263F,
		-0.15180707F, -0.8970098F,
		0.05562854F, -0.7309459F,
		-0.12444988F, -0.7186082F,
		0.19641753F, -0.84385306F,
		0.37621912F, -0.82833034F,
		0.3905768F, -0.64843196F,
		0.21040079F, -0.6381282F,
		0.44556126F, -0.3686929F,
		0.57840925F, -0.20679481F,
		0.3988883F, -0.18830748F,
		0.53730834F, -0.031066956F,
		0.3094121F, -0.4872431F,
		0.1360362F, -0.43567833F,
		0.31668642F, 0.16314822F,
		0.267254F, -0.31176588F,
		0.09451873F, -0.2594964F,
		0.80066526F, -0.4319805F,
		0.7588675F, -0.2564171F,
		0.89858496F, -0.14218667F,
		0.71026003F, -0.082615815F,
		0.5563308F, -0.7198344F,
		0.69964224F, -0.5815262F,
		0.526701F, -0.52994245F,
		0.627724F, -0.38039672F,
		0.5633177F, 0.14751938F,
		0.44832075F, 0.2866066F,
		0.4072198F, 0.46233445F,
		0.8137172F, 0.40686154F,
		0.57995504F, 0.410065F,
		0.71739566F, 0.5594778F,
		0.5388541F, 0.58579284F,
		0.9089715F, 0.0379846F,
		0.73798305F, 0.09571253F,
		0.8822079F, 0.22218837F,
		0.6949521F, 0.27097777F,
		-0.20151934F, 0.31995663F,
		-0.06988502F, 0.44341502F,
		-0.24262027F, 0.49568447F,
		-0.11689713F, 0.62524235F,
		0.14395116F, 0.2154177F,
		0.27558547F, 0.33887607F,
		0.10285023F, 0.39114556F,
		0.23448454F, 0.5146039F,
		0.36611885F, 0.6380623F,
		0.2060071F, 0.7213317F,
		0.49775317F, 0.7615207F,
		0.33764142F, 0.84479004F,
		0.06174929F, 0.5668734F,
		0.026960827F, 0.74395907F,
		0.15720493F, 0.8960676F,
		-0.04707026F, 0.9085463F,
		0.0F, 0.0F,
		0.0F, 0.0F
	};
	    
    /**
     * Each row's four trailing ids name the detailed rows whose parent field holds this row's
     * category id; the 42966 row lists itself followed by zeros. Fields are split on bare commas,
     * so a space after a comma would make parseInt throw during class load.
     */
    private static String[] simplifiedValueTable = new String[] { 
    	
    		// cat id, energy, valence, master code, four child cat ids
    		"65322,1,5,34159,42967,42969,65334,42972",
    		"65323,2,4,34173,42975,42982,65335,42986",
    		"65324,1,3,34196,42977,42978,42979,43009",
    		"42942,1,4,34166,65336,42974,43063,65337",
    		"42946,2,5,34415,42987,65338,43073,65339",
    		"65325,3,2,34390,43060,65340,65341,43046",
    		"42954,2,3,34208,42985,43015,43017,43018",
    		"42947,3,3,34182,65342,42990,42992,42993",
    		"65326,2,2,34193,43008,42988,43010,43006",
    		"65327,2,1,34199,43003,43004,43005,43011",
    		"42948,1,1,34186,42994,42995,42996,42997",
    		"42949,1,2,34189,42971,42999,65343,43001",
    		"65328,3,1,34200,43022,65344,43023,43012",
    		"65329,4,1,34217,65345,43028,65346,43025",
    		"42953,4,3,34410,65347,43013,43016,65348",
    		"42955,4,2,34376,43019,65349,65350,65351",
    		"42951,5,2,34194,43030,43036,43037,43007",
    		"42958,5,1,34379,65352,43032,43033,43034",
    		"65330,5,4,34385,43035,65353,43039,43040",
    		"42960,5,5,34397,65354,43042,65355,43053",
    		"42961,5,3,34398,43050,43051,65356,43056",
    		"42945,3,4,34401,42983,43057,43058,43059",
    		"65331,4,4,34407,43061,43062,43064,43065",
    		"65332,4,5,34412,43067,43068,43070,43071",
    		"65333,3,5,34416,65357,43048,43072,43076",
    		"42966,0,0,34417,42966,0,0,0",
    		"0,0,0,0,0,0,0,0"
    		
	};
	
	// one x/y pair per row of simplifiedValueTable
    private static float[] simplifiedMoodGridXYPositions = new float[] {
		-0.3541689F, 0.52303666F,
		-0.112770274F, 0.16653916F, 

		-0.81689113F, 0.12348945F,
		-0.6937643F, 0.448611F, 
		
		-0.15898593F, 0.81073064F,
		-0.08996754F, -0.18036754F, 
		
		-0.45951205F, 0.19172558F,
		0.19906111F, 0.012833561F, 
		
		-0.45434895F, -0.1558914F,
		-0.29198563F, -0.46330377F, 
		
		-0.6330039F, -0.5309113F,
		-0.7953672F, -0.22349894F, 
		
		-0.20584412F, -0.8001181F,
		0.1415356F, -0.81395847F, 
		
		0.39399242F, -0.275031F,
		0.104963765F, -0.4682321F, 
		
		0.7040337F, -0.4323162F,
		0.46385294F, -0.6836674F, 
		
		0.53632396F, 0.09720182F,
		0.72856814F, 0.38911587F, 
		
		0.8195479F, -0.104412735F,
		-0.007427116F, 0.49785024F, 
		
		0.3134292F, 0.36400166F,
		0.5028096F, 0.6555481F, 
		
		0.18861093F, 0.8043548F,
		0.0F, 0.0F, 
		
		0.0F, 0.0F

};
	
    /**
     * Lists the same ids in the same order as detailedValueTable, without its all-zero row; each
     * entry must have a string resource named "id" plus the entry.
     */
    private static String[] detailedMoodWordLocalizedValueTable = new String[] { 
    	
			"42967",
			"42969",
			"65334",
			"42972",
			"42975",
			"42982",
			"65335",
			"42986",
			"42977",
			"42978",
			"42979",
			"43009",
			"65336",
			"42974",
			"43063",
			"65337",
			"42987",
			"65338",
			"43073",
			"65339",
			"43060",
			"65340",
			"65341",
			"43046",
			"42985",
			"43015",
			"43017",
			"43018",
			"65342",
			"42990",
			"42992",
			"42993",
			"43008",
			"42988",
			"43010",
			"43006",
			"43003",
			"43004",
			"43005",
			"43011",
			"42994",
			"42995",
			"42996",
			"42997",
			"42971",
			"42999",
			"65343",
			"43001",
			"43022",
			"65344",
			"43023",
			"43012",
			"65345",
			"43028",
			"65346",
			"43025",
			"65347",
			"43013",
			"43016",
			"65348",
			"43019",
			"65349",
			"65350",
			"65351",
			"43030",
			"43036",
			"43037",
			"43007",
			"65352",
			"43032",
			"43033",
			"43034",
			"43035",
			"65353",
			"43039",
			"43040",
			"65354",
			"43042",
			"65355",
			"43053",
			"43050",
			"43051",
			"65356",
			"43056",
			"42983",
			"43057",
			"43058",
			"43059",
			"43061",
			"43062",
			"43064",
			"43065",
			"43067",
			"43068",
			"43070",
			"43071",
			"65357",
			"43048",
			"43072",
			"43076",
			"42966",
	};
	
	/**
	 * Builds a MoodWordDetail per nonzero id, which resolves its resource, and calls getWord at
	 * once, so every id needs a string resource present at class load or the static block fails.
	 * Both maps are wrapped unmodifiable and assigned only after the loop.
	 */
	private static void fillMoodWordIDLookupMap() {
        
		Map<Integer, MoodWordDetail> fullMoodWordLookup = new HashMap<Integer, MoodWordDetail>();
		Map<String, Integer> findMoodIDLookupMap = new HashMap<String, Integer>();

		for (String mood : detailedMoodWordLocalizedValueTable) {
						
			int catId = Integer.parseInt(mood);
			
			// An id of 0 is skipped, so no word object is built for "id0".
			if (catId != 0) {
				MoodWordDetail moodWordInfo = new MoodWordDetail(catId);
				fullMoodWordLookup.put(moodWordInfo.moodCatId(), moodWordInfo);
				// If two categories resolve to the same word, the later one in table order keeps
				// this reverse entry.
				findMoodIDLookupMap.put(moodWordInfo.getWord(), moodWordInfo.moodCatId());
			}
			
		}
		
		detailedMoodWordLookupMap = Collections.unmodifiableMap(fullMoodWordLookup);
		detailedFindMoodIDLookupMap = Collections.unmodifiableMap(findMoodIDLookupMap);

    }	
	
	
    /**
     * Lists the ids in the same order as simplifiedValueTable, without its all-zero row.
     */
    private static String[] simplifiedMoodWordLocalizedValueTable = new String[] { 
    	
		"65322",
		"65323",
		"65324",
		"42942",
		"42946",
		"65325",
		"42954",
		"42947",
		"65326",
		"65327",
		"42948",
		"42949",
		"65328",
		"65329",
		"42953",
		"42955",
		"42951",
		"42958",
		"65330",
		"42960",
		"42961",
		"42945",
		"65331",
		"65332",
		"65333",
		"42966",
		
	};
	
	/**
	 * Mirrors fillMoodWordIDLookupMap for the simplified ids, filling the MoodWordSimple maps
	 * instead.
	 */
	private static void fillSimplifiedMoodWordIDLookupMap() {
        
		Map<Integer, MoodWordSimple> fullMoodWordLookup = new HashMap<Integer, MoodWordSimple>();
		Map<String, Integer> findMoodIDLookupMap = new HashMap<String, Integer>();

		for (String mood : simplifiedMoodWordLocalizedValueTable) {
						
			int catId = Integer.parseInt(mood);
			
			if (catId != 0) {
				MoodWordSimple moodWordInfo = new MoodWordSimple(catId);
				fullMoodWordLookup.put(moodWordInfo.moodCatId(), moodWordInfo);
				findMoodIDLookupMap.put(moodWordInfo.getWord(), moodWordInfo.moodCatId());
			}
			
		}
		
		simplifiedMoodWordLocalizedLookupMap = Collections.unmodifiableMap(fullMoodWordLookup);
		simplifiedFindMoodIDLookupMap = Collections.unmodifiableMap(findMoodIDLookupMap);

    }	
	
	
	static {
		
		// Static initializers run in textual order, so this block relies on every table above
		// being declared before it; if it were moved above them, it would iterate null arrays.
		Map<Integer, MoodGridDetailedInfo> tempDetailedMoodGridLookup = new HashMap<Integer, MoodGridDetailedInfo>();
		
		Map<String, MoodGridDetailedInfo> tempDetailedXYGridLookup = new HashMap<String, MoodGridDetailedInfo>();
		
		Map<Integer, MoodGridDetailedInfo> tempDetailedMasterCodeLookup = new HashMap<Integer, MoodGridDetailedInfo>();
				
		// row counts every row, including skipped ones, so it stays aligned with the XY position
		// pairs.
		int row = 0;
		
		// detailed grid
		
		for ( String mood : detailedValueTable ) {
						
			// The regex also drops spaces after commas, so "1, 9" still parses and still yields
			// the key "1@9".
			String[] fields = mood.split(",\\s*");
			
			if (fields.length != 0) {
			
				// Fields map to category id, energy, valence, master code, then parent id, while x
				// and y come from position pair number row. For row 2 ("65334,2,10,..."), indexes
				// 4 and 5 give -0.44775432 and 0.57653856. A table longer than its position array
				// throws ArrayIndexOutOfBoundsException during class load.
				MoodGridDetailedInfo moodInfo = new MoodGridDetailedInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), 
						Integer.parseInt(fields[3]), detailedMoodGridXYPositions[(2 * row) + 0], detailedMoodGridXYPositions[(2 * row) + 1], Integer.parseInt(fields[4]));
				
				tempDetailedMoodGridLookup.put(moodInfo.moodCategoryId(), moodInfo);
				
				// The key is built from the raw field text, not the parsed ints. The
				// "42966,0,0,..." row and the "0,0,0,0,0" row both map to "0@0", and the later
				// zero row replaces the earlier one.
				tempDetailedXYGridLookup.put(fields[1] + "@" + fields[2], moodInfo);
				
				// The zero row is stored under master code 0 like any other row.
				tempDetailedMasterCodeLookup.put(moodInfo.moodMasterCode(), moodInfo);
											
			}
			
			++row;
			
		}
		
		// Unmodifiable wrappers over the temp maps; nothing else holds the temp maps, so the
		// published contents change only if a setter swaps the map.
		detailedMoodGridLookup = Collections.unmodifiableMap(tempDetailedMoodGridLookup);
		
		detailedXYGridLookup = Collections.unmodifiableMap(tempDetailedXYGridLookup);
		
		detailedMasterCodeLookup = Collections.unmodifiableMap(tempDetailedMasterCodeLookup);
		
		// release memory
		
		detailedValueTable = null;
		
		// simplified grid
		
		Map<Integer, MoodGridSimplifiedInfo> tempSimplifiedMoodGridLookup = new HashMap<Integer, MoodGridSimplifiedInfo>();
		
		Map<String, MoodGridSimplifiedInfo> tempSimplifiedXYGridLookup = new HashMap<String, MoodGridSimplifiedInfo>();
		
		// Reset so the simplified rows index their own position array from pair 0.
		row = 0;
		
		for ( String mood : simplifiedValueTable ) {
						
			String[] fields = mood.split(",");
			
			if (fields.length != 0) {
			
				// Each row needs at least eight fields; fewer throws
				// ArrayIndexOutOfBoundsException, and extra ones are ignored.
				int[] childCat = new int[] { Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]), Integer.parseInt(fields[7])};
				
				MoodGridSimplifiedInfo moodInfo = new MoodGridSimplifiedInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), 
						Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), simplifiedMoodGridXYPositions[(2 * row) + 0], 
						simplifiedMoodGridXYPositions[(2 * row) + 1], childCat);
				
				// Uses the same key form as the detailed grid but in the 1 to 5 range, e.g. "1@5"
				// for row 65322; the 42966 row and the zero row again share "0@0".
				tempSimplifiedXYGridLookup.put(fields[1] + "@" + fields[2], moodInfo);
				
				tempSimplifiedMoodGridLookup.put(moodInfo.moodCategoryId(), moodInfo);
				
			}
			
			++row;
			
		}
		
		simplifiedMoodGridLookup = Collections.unmodifiableMap(tempSimplifiedMoodGridLookup);
		
		// The word maps are filled last; they need only their own id tables and the application
		// context, not the grid maps.
		simplifiedXYGridLookup = Collections.unmodifiableMap(tempSimplifiedXYGridLookup);
	
		// detailed mood word table
		
		fillMoodWordIDLookupMap();
		
		// simplified mood word table
		
		fillSimplifiedMoodWordIDLookupMap();
		
	}	

	
}
