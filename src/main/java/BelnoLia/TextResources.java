/*
 * Holds fixed display lines of help text, addressed by array index, with empty strings as blank
 * lines between sections; keyDigits supplies the key labels that are spliced into the control-help
 * lines.
 */
package BelnoLia;

public class TextResources
{
	/**
	 * Used in order by texts entries 50 to 53: index 0 for the first line, 1 and 2 for the next
	 * two, 3 and 4 together in the fourth. It must stay declared above texts, because texts reads
	 * it in its own static initializer and Java rejects that forward reference.
	 */
	public static final String[] keyDigits = {"2", "4", "6", "5", "8"};		
	
	/**
	 * The index written beside each entry is its array position, so inserting or removing an entry
	 * shifts every later index, including the empty ones that hold spacing. Most entries are
	 * padded with trailing spaces to 23 characters; for example, the first entry is 20 letters and
	 * spaces plus 3 padding spaces. Keep new lines within that width.
	 */
	public static final String[] texts = {
	     	
		"KISITLI B\u0130R B\u00dcT\u00c7E VE   ", 		// 0
		"ORTA KARAR B\u0130R ARABAYLA",          		// 1
		"BA\u015eLAYACA\u011eINIZ RALLYE  ",          	// 2
		"DELUXE\u2019DE AMACINIZ,    ",          		// 3
				
		"G\u0130DEREK ZORLA\u015eAN       ",          // 4
		"P\u0130STLERDE DERECEYE     ",          		// 5
		"G\u0130R\u0130P PARANIZI         ",          // 6
		"ARTTIRMAK; VE BU PARAYI",          			// 7
		
		"ARABANIZIN MOTOR       ",          			// 8
		"FREN VE LAST\u0130KLER\u0130N\u0130   ",          // 9
		"\u0130Y\u0130LE\u015eT\u0130REREK; YA DA   ",          			// 10		
		"DAHA \u0130Y\u0130 ARABALARA     ",          			// 11
		
		"YATIRARAK BIR YARI\u015e    ", 			// 12
		"P\u0130LOTU OLARAK Z\u0130RVEYE  ", 			// 13
		"\u00c7IKIP KEND\u0130N\u0130Z\u0130        ",			// 14
		"ISPATLAMAKTIR.         ",					// 15

		"",										// 16
		"",										// 17
		"",										// 18
		"",										// 19
		"",										// 20
				
		"OYUNA, KEND\u0130N\u0130ZE A\u0130T   ",				// 21
		"B\u0130R PROF\u0130L YARATARAK   ",			// 22	
		"BA\u015eLARSINIZ. TOPLAM 10 ",			// 23
		"AYRI YARI\u015e P\u0130ST\u0130NE     ", 		// 24
	
		"SAH\u0130P RALLYE DELUXE\u2019DE ",	// 25	
		"YARI\u015eMALARA BELL\u0130 B\u0130R  ",	// 26

		"\u00dcCRET \u00d6DEYEREK         ",	// 27	

		"KATILIRSINIZ.          ", 		// 28

		"YARI\u015eMA SONUNDA 1 VE 2.",	// 29
			
		"DERECEY\u0130 PAYLA\u015eAN      ",	// 30
		"YARI\u015eMACILAR           ",		// 31
		"\u00d6D\u00dcLLEND\u0130R\u0130L\u0130R. YARI\u015e  ",  // 32
		"SIRASINDA ARABANIZ     ",			// 33
		
		"YOLDAN \u00c7IKTI\u011eINDA      ",		// 34			
		"YARI\u015eMAYA DEVAM ETMEK  ",			// 35
			
		"I\u00c7IN; EKRANINIZDA      ",		// 36
		"BELIRECEK KIRMIZI      ",		// 37
		"HALKALI B\u00d6LGEYE GERI   ",		// 38
		"D\u00d6NMENIZ GEREK\u0130R. YARI\u015e",			// 39
		"SIRASINDA DEVAMLI      ",			// 40
		"\u0130LER\u0130/HIZLAN TU\u015eUNA    ",			// 41
		"BASMAK \u0130STEMEZSEN\u0130Z    ",			// 42
		"OYUN MEN\u00dcS\u00dcNDEN        ",			// 43

		"'OTO HIZ' SE\u00c7ENE\u011e\u0130N\u0130   ",		// 44
		"TERC\u0130H EDEB\u0130L\u0130RS\u0130N\u0130Z.  ",		// 45

		"",												// 46
		"",												// 47
		"",												// 48

		"TU\u015eLAR:                ",    // 49		
		
		"(" +keyDigits[0] +") \u0130LERI/HIZLAN,      ",   // 50
		"(" +keyDigits[1] +") SOL Y\u00d6N,           ",   // 51
		"(" +keyDigits[2] +") SA\u011e Y\u00d6N,           ",   // 52
		"(" +keyDigits[3] +") VE (" +keyDigits[4] +") FREN. OYUNU ", // 53

		"KONTROL TU\u015e TAKIMI     ",	// 54

		"(JOYSTICK) \u0130LE DE      ",		// 55
		"OYNAYAB\u0130L\u0130RS\u0130N\u0130Z.      ",		// 56

		"(YUKARI) \u0130LER\u0130/HIZLAN, ",   // 57
		"(SOL)    SOL Y\u00d6N,      ",   		// 58
		"(SA\u011e)    SA\u011e Y\u00d6N,      ",   // 59
		"(A\u015eA\u011eI)  FREN.         ", // 60

		"OYUN SIRASINDA         ", 	// 61
		"MEN\u00dcYE D\u00d6NMEK \u0130\u00c7\u0130N     ",		// 62

		"TELEFONUNUZUN MEN\u00dc     ", 	// 63
		"TU\u015eLARINI              ", 	// 64
		"KULLANAB\u0130L\u0130RS\u0130N\u0130Z.     ", 	// 65
		
		"",												// 66
		"",												// 67
		"",												// 68
		"",												// 69
				


	};	
	
}
