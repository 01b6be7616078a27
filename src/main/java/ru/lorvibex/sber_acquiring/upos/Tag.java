/*
 * Defines the fixed catalogue of tag codes this acquiring code recognises, pairing each numeric
 * code with a name, a source, format, template and length texts, and a description. Each constant
 * passes these values through the constructor into final fields, so the table is built once when
 * the enum loads and is shared by all callers. Lookups go from a numeric code to a constant by
 * scanning values() in declaration order. getTagSafe returns null when nothing matches, while
 * getTag throws a checked Exception that carries the code in hexadecimal. Multi-byte codes are
 * stored as one int, so callers must combine the bytes the same way before they look one up.
 */
package ru.lorvibex.sber_acquiring.upos;

/**
 * Known tags
 */
public enum Tag {
	/**
	 * Code 0x7A is declared first, with empty format and length texts and a null template, which
	 * is the same shape as the protocol entries near the end of the list; its description is in
	 * Russian.
	 */
	Tag (0x7A, "Operation Result", TagSource.Unknown, "", null, "",
			"Результат операции (успех/отмена)"),
	/**
	 * Arguments follow the constructor order: code, name, source, format, template, length,
	 * description. The format, template and length texts are stored exactly as given and are never
	 * parsed, so strings such as "n 6" or "5-16" have no checked meaning in this code.
	 */
	Tag42 (0x42, "Issuer Identification Number (IIN)", TagSource.Icc,
		"n 6", "'BF0C' or '73'", "3",
		"The number that identifies the major industry and the card issuer and that forms the first part of the Primary Account Number (PAN)"
		),
	Tag4F (0x4F, "Application Dedicated File (ADF) Name", TagSource.Icc,
		"b", "'61'", "5-16",
		"Identifies the application as described in ISO/IEC 7816-5"
		),
	Tag50 (0x50, "Application Label", TagSource.Icc,
		"ans with the special character limited to space", "'61' or 'A5'", "1-16",
		"Mnemonic associated with the AID according to ISO/IEC 7816-5"
		),
	Tag57 (0x57, "Track 2 Equivalent Data", TagSource.Icc,
		"b", "'70' or '77'", "var. up to 19",
		"Contains the data elements of track 2 according to ISO/IEC 7813, excluding start sentinel, end sentinel, and Longitudinal Redundancy Check (LRC), as follows:"
		),
	/**
	 * Hex literals ignore letter case, so 0x5a here is the same int as 0x5A. Lookups compare ints,
	 * never the way a code is spelled.
	 */
	Tag5A (0x5a, "Application Primary Account Number (PAN)", TagSource.Icc,
		"cn var. up to 19", "'70' or '77'", "var. up to 10",
		"Valid cardholder account number"
		),
	/**
	 * A two-byte code is written as one int with the first byte in the high position. For example,
	 * bytes 5F 20 become 0x5F20 = 24352. A caller that passes only the second byte, 0x20, will not
	 * find this constant.
	 */
	Tag5F20 (0x5f20, "Cardholder Name", TagSource.Icc,
		"ans 2-26", "'70' or '77'", "2-26",
		"Indicates cardholder name according to ISO 7813"),
	Tag5F24 (0x5f24, "Application Expiration Date", TagSource.Icc,
		"n 6 YYMMDD", "'70' or '77'", "3",
		"Date after which application expires"),
	Tag5F25 (0x5f25, "Application Effective Date", TagSource.Icc,
		"n 6 YYMMDD", "'70' or '77'", "3",
		"Date from which the application may be used"
		),
	Tag5F28 (0x5f28, "Issuer Country Code", TagSource.Icc,
		"n 3", "'70' or '77'", "2",
		"Indicates the country of the issuer according to ISO 3166"
		),
	Tag5F2A(0x5f2a, "Transaction Currency Code", TagSource.Terminal,
		"n 3", "\uFFFD", "2",
		"Indicates the currency code of the transaction according to ISO 4217"
		),
	Tag5F2D (0x5f2d, "Language Preference", TagSource.Icc,
		"an 2", "'A5'", "2-8",
		"1-4 languages stored in order of preference, each represented by 2 alphabetical characters according to ISO 639 Note: EMVCo strongly recommends that cards be personalised with data element \'5F2D\' coded in lowercase, but that terminals accept the data element whether it is coded in upper or lower case."),
	Tag5F30 (0x5F30, "Service Code", TagSource.Icc,
		"n 3", "'70' or '77'", "2",
		"Service code as defined in ISO/IEC 7813 for track 1 and track 2"
		),
	Tag5F50 (0x5F50, "Issuer URL", TagSource.Icc,
		"ans", "'BF0C' or '73'", "var.",
		"The URL provides the location of the Issuer\uFFFDs Library Server on the Internet."
		),
	Tag5F53 (0x5F53, "International Bank Account Number (IBAN)", TagSource.Icc,
		"var.", "'BF0C' or '73'", "Var. up to 34",
		"Uniquely identifies the account of a customer at a financial institution as defined in ISO 13616."
		),
	Tag5F54 (0x5F54, "Bank Identifier Code (BIC)", TagSource.Icc,
		"var.", "'BF0C' or '73'", "8 or 11",
		"Uniquely identifies a bank as defined in ISO 9362."
		),
	Tag5F55 (0x5F55, "Issuer Country Code (alpha2 format)", TagSource.Icc,
		"a 2", "'BF0C' or '73'", "2",
		"Indicates the country of the issuer as defined in ISO 3166 (using a 2 character alphabetic code)"
		),
	Tag5F56 (0x5F56, "Issuer Country Code (alpha3 format)", TagSource.Icc,
		"a 3", "'BF0C' or '73'", "3",
		"Indicates the country of the issuer as defined in ISO 3166 (using a 3 character alphabetic code)"
		),
	Tag5F57 (0x5F57, "Account Type", TagSource.Terminal,
		"n 2", "\uFFFD", "1",
		"Indicates the type of account selected on the terminal, coded as specified in Annex G"
		),
	Tag61 (0x61, "Application Template", TagSource.Icc,
		"b", "'70'", "var. up to 252",
		"Contains one or more data objects relevant to an application directory entry according to ISO/IEC 7816-5"
		),
	Tag6F (0x6F, "File Control Information (FCI) Template", TagSource.Icc,
		"var.", "\uFFFD", "var. up to 252",
		"Identifies the FCI template according to ISO/IEC 7816-4"
		),
	Tag70 (0x70, "READ RECORD Response Message Template", TagSource.Icc,
		"var.", "\uFFFD", "var. up to 252",
		"Contains the contents of the record read. (Mandatory for SFIs 1-10. Response messages for SFIs 11-30 are outside the scope of EMV, but may use template \'70\')"
		),
	Tag71 (0x71, "Issuer Script Template 1", TagSource.Issuer,
		"b", "\uFFFD", "var.",
		"Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command"
		),
	Tag72 (0x72, "Issuer Script Template 2", TagSource.Issuer,
		"b", "\uFFFD", "var.",
		"Contains proprietary issuer data for transmission to the ICC after the second GENERATE AC command"
		),
	Tag73 (0x73, "Directory Discretionary Template", TagSource.Icc,
		"var.", "'61'", "var. up to 252",
		"Issuer discretionary part of the directory according to ISO/IEC 7816-5"
		),
	Tag77 (0x77, "Response Message Template Format 2", TagSource.Icc,
		"var.", "\uFFFD", "var.",
		"Contains the data objects (with tags and lengths) returned by the ICC in response to a command"),
	/**
	 * 0x80 is a single-byte code above 0x7F. Stored as an int it stays positive (128), so a caller
	 * converting a Java byte must mask it with 0xFF first; otherwise the sign-extended value -128
	 * matches nothing.
	 */
	Tag80 (0x80, "Response Message Template Format 1", TagSource.Icc,
			"var.", "\uFFFD", "var.",
			"Contains the data objects (without tags and lengths) returned by the ICC in response to a command"),
	Tag81 (0x81, "Amount, Authorised (Binary)", TagSource.Terminal,
			"b", "\uFFFD", "4",
			"Authorised amount of the transaction (excluding adjustments)"),
	Tag82 (0x82, "Application Interchange Profile", TagSource.Icc,
			"b", "'77' or '80'", "2",
			"Indicates the capabilities of the card to support specific functions in the application"),
	Tag83 (0x83, "Command Template", TagSource.Terminal,
			"b", "\uFFFD", "var.",
			"Identifies the data field of a command message"
			),
	Tag84 (0x84, "Dedicated File (DF) Name", TagSource.Icc,
			"b", "'6F'", "5-16",
			"Identifies the name of the DF as described in ISO/IEC 7816-4"
			),
	Tag86 (0x86, "Issuer Script Command", TagSource.Issuer,
			"b", "'71' or '72'", "var. up to 261",
			"Contains a command for transmission to the ICC"
			),
	Tag87 (0x87, "Application Priority Indicator", TagSource.Icc,
			"b", "'61' or 'A5'", "1",
			"Indicates the priority of a given application or group of applications in a directory"
			),
	Tag88 (0x88, "Short File Identifier (SFI)", TagSource.Icc,
			"b", "'A5'", "1",
			"Identifies the AEF referenced in commands related to a given ADF or DDF. It is a binary data object having a value in the range 1 to 30 and with the three high order bits set to zero."
			),
	Tag8A (0x8A, "Authorisation Response Code", TagSource.Issuer,
			"an 2", "\uFFFD", "2",
			"Code that defines the disposition of a message"
			),
	/**
	 * Escaped quotes such as \'70\' inside a double-quoted string give the same text as '70' in
	 * other entries.
	 */
	Tag8D (0x8D, "Card Risk Management Data Object List 2 (CDOL2)", TagSource.Icc,
			"b", "\'70\' or \'77\'", "var. up to 252",
			"List of data objects (tag and length) to be passed to the ICC in the second GENERATE AC command"
			),
	Tag8E (0x8E, "Cardholder Verification Method (CVM) List", TagSource.Icc,
			"b", "\'70\' or \'77\'", "10-252",
			"Identifies a method of verification of the cardholder supported by the application"
			),
	Tag91 (0x91, "Issuer Authentication Data", TagSource.Issuer, "b",
			"\uFFFD", "8-16",
			"Data sent to the ICC for online issuer authentication"
			),
	Tag92 (0x92, "Issuer Public Key Remainder", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NI ? NCA + 36",
			"Remaining digits of the Issuer Public Key Modulus"
			),
	Tag93 (0x93, "Signed Static Application Data", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NI",
			"Digital signature on critical application parameters for SDA"
			),
	Tag94 (0x94, "Application File Locator (AFL)", TagSource.Icc, "var.",
			"\'77\' or \'80\'", "var. up to 252",
			"Indicates the location (SFI, range of records) of the AEFs related to a given application"
			),
	Tag95 (0x95, "Terminal Verification Results", TagSource.Terminal, "b",
			"\uFFFD", "5",
			"Status of the different functions as seen from the terminal"
			),
	Tag97 (0x97, "Transaction Certificate Data Object List (TDOL)", TagSource.Icc, "b",
			"\'70\' or \'77\'", "var. up to 252",
			"List of data objects (tag and length) to be used by the terminal in generating the TC Hash Value"
			),
	Tag99 (0x99, "Transaction Personal Identification Number (PIN) Data", TagSource.Terminal, "b",
			"\uFFFD", "var.",
			"Data entered by the cardholder for the purpose of the PIN verification"
			),
	Tag9A (0x9A, "Transaction Date", TagSource.Terminal, "n 6 YYMMDD",
			"\uFFFD", "3",
			"Local date that the transaction was authorised"
			),
	Tag9B (0x9B, "Transaction Status Information", TagSource.Terminal, "b",
			"\uFFFD", "2",
			"Indicates the functions performed in a transaction"
			),
	Tag9C (0x9C, "Transaction Type", TagSource.Terminal, "n 2",
			"\uFFFD", "1",
			"Indicates the type of financial transaction, represented by the first two digits of the ISO 8583:1987 Processing Code. The actual values to be used for the Transaction Type data element are defined by the relevant payment system"
			),
	Tag9F01 (0x9f01, "Acquirer Identifier", TagSource.Terminal, "n 6-11",
			"\uFFFD", "6",
			"Uniquely identifies the acquirer within each payment system"
			),
	Tag9F02 (0x9f02, "Amount, Authorised (Numeric)", TagSource.Terminal, "n 12",
			"\uFFFD", "6",
			"Authorised amount of the transaction (excluding adjustments)"
			),
	Tag9F03 (0x9f03, "Amount, Other (Numeric)", TagSource.Terminal, "n 12",
			"\uFFFD", "6",
			"Secondary amount associated with the transaction representing a cashback amount"
			),
	Tag9F04 (0x9f04, "Amount, Other (Binary)", TagSource.Terminal, "b",
			"\uFFFD", "4",
			"Secondary amount associated with the transaction representing a cashback amount"
			),
	Tag9F05 (0x9f05, "Application Discretionary Data", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1-32",
			"Issuer or payment system specified data relating to the application"
			),
	Tag9F06 (0x9f06, "Application Identifier (AID) \uFFFD terminal",  TagSource.Terminal, "b",
			"\uFFFD", "5-16",
			"Identifies the application as described in ISO/IEC 7816-5"
			),
	Tag9F07 (0x9f07, "Application Usage Control", TagSource.Icc, "b",
			"\'70\' or \'77\'", "2",
			"Indicates issuer\uFFFDs specified restrictions on the geographic usage and services allowed for the application"
			),
	Tag9F08 (0x9f08, "Application Version Number", TagSource.Icc, "b",
			"\'70\' or \'77\'", "2",
			"Version number assigned by the payment system for the application"
			),
	/**
	 * The name "Application Version Number" is also used by Tag9F08. The two constants differ in
	 * code and source, so getName alone does not identify a constant.
	 */
	Tag9F09 (0x9f09, "Application Version Number", TagSource.Terminal, "b",
			"\uFFFD", "2",
			"Version number assigned by the payment system for the application"
			),
	Tag9F0B (0x9f0B, "Cardholder Name Extended", TagSource.Icc, "ans 27-45",
			"\'70\' or \'77\'", "27-45",
			"Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813"
			),
	Tag9F0D (0x9f0d, "Issuer Action Code - Default", TagSource.Icc, "b",
			"\'70\' or \'77\'", "5",
			"Specifies the issuer\uFFFDs conditions that cause a transaction to be rejected if it might have been approved online, but the terminal is unable to process the transaction online"
			),
	Tag9F0E (0x9f0e, "Issuer Action Code - Denial", TagSource.Icc, "b",
			"\'70\' or \'77\'", "5",
			"Specifies the issuer\uFFFDs conditions that cause the denial of a transaction without attempt to go online"
			),
	Tag9F0F (0x9f0f, "Issuer Action Code - Online", TagSource.Icc, "b",
			"\'70\' or \'77\'", "5",
			"Specifies the issuer\uFFFDs conditions that cause a transaction to be transmitted online"
			),
	/**
	 * The description is several literals joined with +, and the result is one string, the same as
	 * if it were written on a single line.
	 */
	Tag9F10 (0x9f10, "Issuer Application Data", TagSource.Icc, "b",
			"\'77\' or \'80\'", "var. up to 32",
			"Contains proprietary application data for transmission to the issuer in an online transaction."
			+ " Note: For CCD-compliant applications, Annex C, section C7 defines the specific coding of "
			+ "the Issuer Application Data (IAD). To avoid potential conflicts with CCD-compliant "
			+ "applications, it is strongly recommended that the IAD data element in an application "
			+ "that is not CCD-compliant should not use the coding for a CCD-compliant application"
			),
	Tag9F11 (0x9f11, "Issuer Code Table Index", TagSource.Icc, "n 2",
			"\'A5\'", "1",
			"Indicates the code table according to ISO/IEC 8859 for displaying the Application Preferred Name"),
	Tag9F12 (0x9f12, "Application Preferred Name", TagSource.Icc, "ans (see section 4.3)",
			"\'61\' or \'A5\'", "1-16",
			"Preferred mnemonic associated with the AID"
			),
	Tag9F13 (0x9f13, "Last Online Application Transaction Counter (ATC) Register", TagSource.Icc, "b",
			"\uFFFD", "2",
			"ATC value of the last transaction that went online"
			),
	Tag9F14 (0x9f14, "Lower Consecutive Offline Limit", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1",
			"Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal with online capability"
			),
	Tag9F15 (0x9f15, "Merchant Category Code", TagSource.Terminal, "n 4",
			"\uFFFD", "2",
			"Classifies the type of business being done by the merchant, represented according to ISO 8583:1993 for Card Acceptor Business Code"),
	Tag9F16 (0x9f16, "Merchant Identifier", TagSource.Terminal, "ans 15",
			"\uFFFD", "15",
			"When concatenated with the Acquirer Identifier, uniquely identifies a given merchant"
			),
	Tag9F17 (0x9f17, "Personal Identification Number (PIN) Try Counter", TagSource.Icc, "b",
			"\uFFFD", "1",
			"Number of PIN tries remaining"
			),
	Tag9F18 (0x9f18, "Issuer Script Identifier", TagSource.Issuer, "b",
			"\'71\' or \'72\'", "4",
			"Identification of the Issuer Script"
			),
	Tag9F1A (0x9f1a, "Terminal Country Code", TagSource.Terminal, "n 3",
			"\uFFFD", "2",
			"Indicates the country of the terminal, represented according to ISO 3166"
			),
	Tag9F1B (0x9f1b, "Terminal Floor Limit", TagSource.Terminal, "b",
			"\uFFFD", "4",
			"Indicates the floor limit in the terminal in conjunction with the AID"
			),
	Tag9F1C (0x9f1c, "Terminal Identification", TagSource.Terminal, "an 8",
			"\uFFFD", "8",
			"Designates the unique location of a terminal at a merchant"
			),
	Tag9F1D (0x9f1d, "Terminal Risk Management Data", TagSource.Terminal, "b",
			"\uFFFD", "1-8",
			"Application-specific value used by the card for risk management purposes"
			),
	Tag9F1E (0x9f1e, "Interface Device (IFD) Serial Number", TagSource.Terminal, "an 8",
			"\uFFFD", "8",
			"Unique and permanent serial number assigned to the IFD by the manufacturer"
			),
	Tag9F1F (0x9f1f, "Track 1 Discretionary Data", TagSource.Icc, "ans",
			"\'70\' or \'77\'", "var.",
			"Discretionary part of track 1 according to ISO/IEC 7813"
			),
	Tag9F20 (0x9f20, "Track 2 Discretionary Data", TagSource.Icc, "cn",
			"\'70\' or \'77\'", "var.",
			"Discretionary part of track 2 according to ISO/IEC 7813"
			),
	Tag9F21 (0x9f21, "Transaction Time", TagSource.Terminal, "n 6 HHMMSS",
			"\uFFFD", "3",
			"Local time that the transaction was authorised"
			),
	Tag9F22 (0x9f22, "Certification Authority Public Key Index", TagSource.Terminal, "b",
			"\uFFFD", "1",
			"Identifies the certification authority\uFFFDs public key in conjunction with the RID"
			),
	Tag9F23 (0x9f23, "Upper Consecutive Offline Limit", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1",
			"Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal without online capability"
			),
	Tag9F26 (0x9f26, "Application Cryptogram", TagSource.Icc, "b",
			"\'77\' or \'80\'", "8",
			"Cryptogram returned by the ICC in response of the GENERATE AC command"
			),
	Tag9F27 (0x9f27, "Cryptogram Information Data", TagSource.Icc, "b",
			"\'77\' or \'80\'", "1",
			"Indicates the type of cryptogram and the actions to be performed by the terminal"
			),
	Tag9F2D (0x9f2d, "Integrated Circuit Card (ICC) PIN Encipherment Public Key Certificate", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NI",
			"ICC PIN Encipherment Public Key certified by the issuer"
			),
	Tag9F2E (0x9f2e, "Circuit Card (ICC) PIN Encipherment Public Key Exponent", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1 or 3",
			"ICC PIN Encipherment Public Key Exponent used for PIN encipherment"
			),
	Tag9F2F (0x9f2f, "Integrated Circuit Card (ICC) PIN Encipherment Public Key Remainder", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NPE ? NI + 42",
			"Remaining digits of the ICC PIN Encipherment Public Key Modulus"
			),
	Tag9F32 (0x9f32, "Issuer Public Key Exponent", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1 to 3",
			"Issuer public key exponent used for the verification of the Signed Static Application Data and the ICC Public Key Certificate"
			),
	Tag9F33 (0x9f33, "Terminal Capabilities", TagSource.Terminal, "b",
			"\uFFFD", "3",
			"Indicates the card data input, CVM, and security capabilities of the terminal"
			),
	Tag9F34 (0x9f34, "Cardholder Verification Method (CVM) Results", TagSource.Terminal, "b",
			"\uFFFD", "3",
			"Indicates the results of the last CVM performed"
			),
	Tag9F35 (0x9f35, "Terminal Type", TagSource.Terminal, "n 2",
			"\uFFFD", "1",
			"Indicates the environment of the terminal, its communications capability, and its operational control"
			),
	Tag9F36 (0x9f36, "Application Transaction Counter (ATC)", TagSource.Icc, "b",
			"\'77\' or \'80\'", "2",
			"Counter maintained by the application in the ICC (incrementing the ATC is managed by the ICC)"
			),
	Tag9F38 (0x9f38, "Processing Options Data Object List (PDOL)", TagSource.Icc, "b",
			"\'A5\'", "var.",
			"Contains a list of terminal resident data objects (tags and lengths) needed by the ICC in processing the GET PROCESSING OPTIONS command"
			),
	/**
	 * Tag9F38 is declared before Tag9F37. No other constant shares either code, so this order
	 * changes only ordinal() and position in values(), not lookup results.
	 */
	Tag9F37 (0x9f37, "Unpredictable Number", TagSource.Terminal, "b",
			"\uFFFD", "4",
			"Value to provide variability and uniqueness to the generation of a cryptogram"
			),
	Tag9F39(0x9f39, "Point-of-Service (POS) Entry Mode", TagSource.Terminal, "n 2",
			"\uFFFD", "1",
			"Indicates the method by which the PAN was entered, according to the first two digits of the ISO 8583:1987 POS Entry Mode"
			),
	Tag9F3A (0x9f3A, "Amount, Reference Currency", TagSource.Terminal, "b",
			"\uFFFD", "4",
			"Authorised amount expressed in the reference currency"
			),
	Tag9F3B (0x9f3b, "Application Reference Currency", TagSource.Icc, "n 3",
			"\'70\' or \'77\'", "2-8",
			"1-4 currency codes used between the terminal and the ICC when the Transaction Currency Code is different from the Application Currency Code (each code is 3 digits according to ISO 4217)"
			),
	Tag9F3C (0x9f3c, "Transaction Reference Currency Code", TagSource.Terminal, "n 3",
			"\uFFFD", "2",
			"Code defining the common currency used by the terminal in case the Transaction Currency Code is different from the Application Currency Code"
			),
	Tag9F3D (0x9f3d, "Transaction Reference Currency Exponent", TagSource.Terminal, "n 1",
			"\uFFFD", "1",
			"Indicates the implied position of the decimal point from the right of the transaction amount, with the Transaction Reference Currency Code represented according to ISO 4217"
			),
	Tag9F40 (0x9f40, "Additional Terminal Capabilities", TagSource.Terminal, "b",
			"\uFFFD", "5",
			"Indicates the data input and output capabilities of the terminal"
			),
	Tag9F41 (0x9f41, "Transaction Sequence Counter", TagSource.Terminal, "n 4-8",
			"\uFFFD", "2-4",
			"Counter maintained by the terminal that is incremented by one for each transaction"
			),
	Tag9F42 (0x9f42, "Application Currency Code", TagSource.Icc, "n 3",
			"\'70\' or \'77\'", "2",
			"Indicates the currency in which the account is managed according to ISO 4217"
			),
	Tag9F43 (0x9f43, "Application Reference Currency Exponent", TagSource.Icc, "n 1",
			"\'70\' or \'77\'", "1-4",
			"Indicates the implied position of the decimal point from the right of the amount, for each of the 1-4 reference currencies represented according to ISO 4217"
			),
	Tag9F44 (0x9f44, "Application Currency Exponent", TagSource.Icc, "n 1",
			"\'70\' or \'77\'", "1",
			"Indicates the implied position of the decimal point from the right of the amount represented according to ISO 4217"
			),
	Tag9F45 (0x9f45, "Data Authentication Code", TagSource.Icc, "b",
			"\uFFFD", "2",
			"An issuer assigned value that is retained by the terminal during the verification process of the Signed Static Application Data"
			),
	Tag9F46 (0x9f46, "Integrated Circuit Card (ICC) Public Key Certificate", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NI",
			"ICC Public Key certified by the issuer"
			),
	Tag9F47 (0x9f47, "Integrated Circuit Card (ICC) Public Key Exponent", TagSource.Icc, "b",
			"\'70\' or \'77\'", "1 to 3",
			"ICC Public Key Exponent used for the verification of the Signed Dynamic Application Data"
			),
	Tag9F48 (0x9f48, "Integrated Circuit Card (ICC) Public Key Remainder", TagSource.Icc, "b",
			"\'70\' or \'77\'", "NIC ? NI + 42",
			"Remaining digits of the ICC Public Key Modulus"
			),
	Tag9F49 (0x9f49, "Dynamic Data Authentication Data Object List (DDOL)", TagSource.Icc, "b",
			"\'70\' or \'77\'", "up to 252",
			"List of data objects (tag and length) to be passed to the ICC in the INTERNAL AUTHENTICATE command"
			),
	Tag9F4A (0x9f4a, "Static Data Authentication Tag List", TagSource.Icc, "\uFFFD",
			"\'70\' or \'77\'", "var.",
			"List of tags of primitive data objects defined in this specification whose value fields are to be included in the Signed Static or Dynamic Application Data"
			),
	Tag9F4B (0x9f4b, "Signed Dynamic Application Data", TagSource.Icc, "b",
			"\'77\' or \'80\'", "NIC",
			"Digital signature on critical application parameters for DDA or CDA"
			),
	Tag9F4C (0x9f4c, "ICC Dynamic Number", TagSource.Icc, "b",
			"\uFFFD", "2-8",
			"Time-variant number generated by the ICC, to be captured by the terminal"
			),
	Tag9F4D (0x9f4d, "Log Entry", TagSource.Icc, "b",
			"\'BF0C\' or \'73\'", "2",
			"Provides the SFI of the Transaction Log file and its number of records"
			),
	Tag9F4E (0x9f4e, "Merchant Name and Location", TagSource.Terminal, "ans",
			"\uFFFD", "var.",
			"Indicates the name and location of the merchant"
			),
	Tag9F4F (0x9f4f, "Log Format", TagSource.Icc, "b",
			"\uFFFD", "var.",
			"List (in tag and length format) of data objects representing the logged data elements that are passed to the terminal when a transaction log record is read"
			),
	/**
	 * The code is packed as 0xBF0C = 48908. It is matched only as that full int, never by its
	 * first byte 0xBF alone.
	 */
	TagBF0C (0xbf0c, "File Control Information (FCI) Issuer Discretionary Data", TagSource.Icc,
		"var.", "'A5'", "var. up to 222",
		"Issuer discretionary part of the FCI"
		),
	/**
	 * From here down to TagCurrConv every constant uses code 0. A lookup by 0 scans in declaration
	 * order and stops at the first match, so getTagSafe(0) and getTag(0) both return TagAsi. The
	 * later zero-coded constants can be reached only by their enum name, for example through
	 * valueOf, not through either code lookup.
	 */
	TagAsi(0, "Application Selection Indicator", TagSource.Terminal,
		"At the discretion of the terminal. The data is not sent across the interface", "\uFFFD", "See format",
		"For an application in the ICC to be supported by an application in the terminal," +
		" the Application Selection Indicator indicates whether the associated AID in the terminal" +
		" must match the AID in the card exactly, including the length of the AID, or only up to" +
		" the length of the AID in the terminal There is only one Application Selection Indicator per AID supported by the terminal"
		),
	/**
	 * Shares code 0 with TagAsi, which is declared earlier, so a lookup by code never returns this
	 * constant.
	 */
	TagArpc(0, "Authorisation Response Cryptogram (ARPC)", TagSource.Issuer, "b",
		"\uFFFD", "4 or 8",
		"Cryptogram generated by the issuer and used by the card to verify that the response came from the issuer."
		),
	TagCsu(0, "Card Status Update (CSU)", TagSource.Issuer,
		"b", "\uFFFD", "4",
		"Contains data sent to the ICC to indicate whether the issuer approves or declines the transaction, and to initiate actions specified by the issuer. Transmitted to the card in Issuer Authentication Data."
		),
	TagCapkChSum(0, "Certification Authority Public Key Check Sum", TagSource.Terminal,
		"b", "\uFFFD", "20",
		"A check value calculated on the concatenation of all parts of the Certification Authority Public Key (RID, Certification Authority Public Key Index, Certification Authority Public Key Modulus, Certification Authority Public Key Exponent) using SHA-1"),
	TagCapkExp(0, "Certification Authority Public Key Exponent", TagSource.Terminal,
		"b", "\uFFFD", "1 or 3",
		"Value of the exponent part of the Certification Authority Public Key"),
	TagCapkMod(0, "Certification Authority Public Key Modulus", TagSource.Terminal,
		"b", "\uFFFD", "NCA (up to 248)",
		"Value of the modulus part of the Certification Authority Public Key"),
	TagDdol(0, "Default Dynamic Data Authentication Data Object List (DDOL)", TagSource.Terminal,
		"b", "\uFFFD", "var.",
		"DDOL to be used for constructing the INTERNAL AUTHENTICATE command if the DDOL in the card is not present"),
	TagTdol(0, "Default Transaction Certificate Data Object List (TDOL)", TagSource.Terminal,
		"b", "\uFFFD", "var.",
		"TDOL to be used for generating the TC Hash Value if the TDOL in the card is not present"),
	TagPinBlock(0, "Enciphered Personal Identification Number (PIN) Data", TagSource.Terminal,
		"b", "\uFFFD", "8",
		"Transaction PIN enciphered at the PIN pad for online verification or for offline verification if the PIN pad and IFD are not a single integrated device"
		),
	TagIssScrRes(0, "Issuer Script Results", TagSource.Terminal,
		"b", "\uFFFD", "var.",
		"Indicates the result of the terminal script processing"
		),
	TagMaxTP(0, "Maximum Target Percentage to be used for Biased Random Selection", TagSource.Terminal,
		"\uFFFD", "\uFFFD", "\uFFFD",
		"Value used in terminal risk management for random transaction selection"
		),
	TagMessageType(0, "Message Type", TagSource.Terminal,
		"n 2", "\uFFFD", "1",
		"Indicates whether the batch data capture record is a financial record or advice"
		),
	TagPinKey(0, "Personal Identification Number (PIN) Pad Secret Key", TagSource.Terminal,
		"\uFFFD", "\uFFFD", "\uFFFD",
		"Secret key of a symmetric algorithm used by the PIN pad to encipher the PIN and by the card reader to decipher the PIN if the PIN pad and card reader are not integrated"
		),
	TagPropAuthData(0, "Proprietary Authentication Data", TagSource.Issuer,
		"b", "\uFFFD", "var. up to 8",
		"Contains issuer data for transmission to the card in the Issuer Authentication Data of an online transaction."
		),
	TagTP(0, "Target Percentage to be Used for Random Selection", TagSource.Terminal,
		"\uFFFD", "\uFFFD", "\uFFFD",
		"Value used in terminal risk management for random transaction selection"
		),
	TagTacDefault(0, "Terminal Action Code - Default", TagSource.Terminal,
		"b", "\uFFFD", "5",
		"Specifies the acquirer\uFFFDs conditions that cause a transaction to be rejected if it might have been approved online, but the terminal is unable to process the transaction online"
		),
	TagTacDenial(0, "Terminal Action Code - Denial", TagSource.Terminal,
		"b", "\uFFFD", "5",
		"Specifies the acquirer\uFFFDs conditions that cause the denial of a transaction without attempt to go online"
		),
	TagTacOnline(0, "Terminal Action Code - Online", TagSource.Terminal,
		"b", "\uFFFD", "5",
		"Specifies the acquirer\uFFFDs conditions that cause a transaction to be transmitted online"
		),
	TagTV(0, "Threshold Value for Biased Random Selection", TagSource.Terminal,
		"\uFFFD", "\uFFFD", "\uFFFD",
		"Value used in terminal risk management for random transaction selection"
		),
	TagTrAmount(0, "Transaction Amount", TagSource.Terminal,
		"n 12", "\uFFFD", "6",
		"Clearing amount of the transaction, including tips and other adjustments"
		),
	TagCurrConv(0, "Transaction Reference Currency Conversion", TagSource.Terminal,
		"n 8", "\uFFFD", "4",
		"Factor used in the conversion from the Transaction Currency Code to the Transaction Reference Currency Code"
		),

	/* Sber TTK constants */
    Tag89 (0x89, "Masked card number", TagSource.Unknown, "", null, "16", ""),
    /**
     * In this block the template argument is null and the description is empty, so getDescription
     * returns "" for these codes; only the name and the length text carry content.
     */
    Tag8B (0x8b, "Invoice number", TagSource.Unknown, "", null, "6", ""),
    Tag8C (0x8c, "Authorization Id", TagSource.Unknown, "", null, "6", ""),
    Tag8F (0x8f, "Issuer or Payment system", TagSource.Unknown, "", null, "10", ""),
    Tag90 (0x90, "Merchant number", TagSource.Unknown, "", null, "12", ""),
    Tag98 (0x98, "Retrieval Reference Number (RRN)", TagSource.Unknown, "", null, "12", ""),
    Tag9D (0x9d, "Terminal unique number", TagSource.Unknown, "", null, "8", ""),
    TagA4 (0xa4, "Sber card flag", TagSource.Unknown, "", null, "1", ""),
    TagA5 (0xa5, "Operation completion code", TagSource.Unknown, "", null, "4", ""),
    Tag5F03 (0x5f03, "Loyalty programm number", TagSource.Unknown, "", null, "3", ""),
    /**
     * Its name differs from Tag5F20's only in letter case. Lookups by code keep the two apart, but
     * a name comparison that ignores case would not.
     */
    Tag5F04 (0x5f04, "Cardholder name", TagSource.Unknown, "", null, "2", ""),
    Tag5F05 (0x5f05, "Error response message", TagSource.Unknown, "", null, "8", ""),
    Tag5F06 (0x5f06, "Card exp date", TagSource.Unknown, "", null, "5", ""),
    Tag5F07 (0x5f07, "Internal operation type", TagSource.Unknown, "", null, "3", ""),
    Tag5F0A (0x5f0a, "Request Id", TagSource.Unknown, "", null, "4", ""),
    Tag5F0C (0x5f0c, "Transaction flags", TagSource.Unknown, "", null, "4", ""),
    Tag5F0D (0x5f0d, "Card type", TagSource.Unknown, "", null, "1", ""),
    Tag5F45 (0x5f45, "TTK EMV form factor", TagSource.Unknown, "", null, "1", ""),
    Tag5F64 (0x5f64, "TTK print check", TagSource.Unknown, "", null, "var.", ""),
    Tag5F34 (0x5f34, "Amount", TagSource.Unknown, "", null, "4", ""),
    Tag5F35 (0x5f35, "AmountC", TagSource.Unknown, "", null, "4", ""),
    Tag5F36 (0x5f36, "Card hash", TagSource.Unknown, "", null, "20", ""),
    Tag5F37 (0x5f37, "Operation date", TagSource.Unknown, "", null, "4", ""),
    Tag5F38 (0x5f38, "Operation time", TagSource.Unknown, "", null, "4", ""),
    Tag5F39 (0x5f39, "Enciphered data block", TagSource.Unknown, "", null, "32", ""),
    /**
     * From here to TagE4 the source is Terminal rather than Unknown. From TagCE on the name is
     * also empty, so getName returns "" for those codes.
     */
    TagE2 (0xe2, "ECR device information template tag", TagSource.Terminal, "", null, "", ""),
    TagCE (0xce, "", TagSource.Terminal, "", null, "", ""),
    TagC0 (0xc0, "", TagSource.Terminal, "", null, "", ""),
    TagC4 (0xc4, "", TagSource.Terminal, "", null, "", ""),
    TagC5 (0xc5, "", TagSource.Terminal, "", null, "", ""),
    TagC6 (0xc6, "", TagSource.Terminal, "", null, "", ""),
    TagC8 (0xc8, "", TagSource.Terminal, "", null, "", ""),
    TagC9 (0xc9, "", TagSource.Terminal, "", null, "", ""),
    TagCD (0xcd, "", TagSource.Terminal, "", null, "", ""),
    TagD3 (0xd3, "", TagSource.Terminal, "", null, "", ""),
    TagD4 (0xd4, "", TagSource.Terminal, "", null, "", ""),
    TagD5 (0xd5, "", TagSource.Terminal, "", null, "", ""),
    TagD9 (0xd9, "", TagSource.Terminal, "", null, "", ""),
    TagE1 (0xe1, "", TagSource.Terminal, "", null, "", ""),
    TagE4 (0xe4, "", TagSource.Terminal, "", null, "", ""),

    /**
     * The single-byte codes 0x30 to 0x3F follow in sequence, each named after its own hex value.
     */
    Tag30 (0x30, "Transaction Data 30", TagSource.Unknown, "", null, "", ""),
    Tag31 (0x31, "Transaction Data 31", TagSource.Unknown, "", null, "", ""),
    Tag32 (0x32, "Transaction Data 32", TagSource.Unknown, "", null, "", ""),
    Tag33 (0x33, "Transaction Data 33", TagSource.Unknown, "", null, "", ""),
    Tag34 (0x34, "Card Data 34", TagSource.Unknown, "", null, "", ""),
    Tag35 (0x35, "Card Data 35", TagSource.Unknown, "", null, "", ""),
    Tag36 (0x36, "Card Data 36", TagSource.Unknown, "", null, "", ""),
    Tag37 (0x37, "Card Data 37", TagSource.Unknown, "", null, "", ""),
    Tag38 (0x38, "Card Data 38", TagSource.Unknown, "", null, "", ""),
    Tag39 (0x39, "Card Data 39", TagSource.Unknown, "", null, "", ""),
    Tag3A (0x3a, "Card Data 3A", TagSource.Unknown, "", null, "", ""),
    Tag3B (0x3b, "Card Data 3B", TagSource.Unknown, "", null, "", ""),
    Tag3C (0x3c, "Card Data 3C", TagSource.Unknown, "", null, "", ""),
    Tag3D (0x3d, "Card Data 3D", TagSource.Unknown, "", null, "", ""),
    Tag3E (0x3e, "Card Data 3E", TagSource.Unknown, "", null, "", ""),
    Tag3F (0x3f, "Card Data 3F", TagSource.Unknown, "", null, "", ""),
    /**
     * TagDE (0xDE = 222) and TagDE13 (0xDE13 = 56851) are separate ints, so a lookup by 0xDE never
     * returns TagDE13 or TagDE25 (56869). The caller must decide whether a byte starts a one-byte
     * or a two-byte code before building the int.
     */
    TagDE (0xde, "Transaction Data Template", TagSource.Unknown, "", null, "", ""),
    TagDE13 (0xde13, "Amount Data", TagSource.Unknown, "", null, "", ""),
    TagDE25 (0xde25, "Extended Transaction Data", TagSource.Unknown, "", null, "", ""),
    Tag5C (0x5c, "Track Data", TagSource.Unknown, "", null, "", ""),
    Tag5D (0x5d, "Additional Data", TagSource.Unknown, "", null, "", ""),
    /**
     * The semicolon ends the constant list. The fields and methods below are shared by every
     * constant.
     */
    Tag5E (0x5e, "Response Header", TagSource.Unknown, "", null, "", "");
	
	/**
	 * Label returned by getName. It can be an empty string for the unnamed protocol entries.
	 */
	private final String name;
	/**
	 * Free text returned by getDescription. It is empty for most entries from Tag89 onward.
	 */
	private final String description;
	/**
	 * Numeric code matched by both lookup methods. It is 0 for the entries listed without a
	 * number, and multi-byte codes are packed with the first byte highest.
	 */
	private final int tag;
	private final TagSource source;
	private final String format;
	/**
	 * Template is either text or null. It is null for code 0x7A and for every entry from Tag89
	 * onward.
	 */
	private final String template;
	/**
	 * Length is kept as text such as "5-16", "var." or "", not as a number.
	 */
	private final String length;
	
	/**
	 * Enum constructors run once per constant while the class initialises, so every field is set
	 * before any lookup can run. The argument order differs from the field order, with the
	 * description last, which matters when adding a constant.
	 */
	Tag(int t, String n, TagSource src, String fmt, String tpl, String len, String desc) {
		tag = t;
		name = n;
		description = desc;
		source = src;
		format = fmt;
		template = tpl;
		length = len;
	}
	
	/**
	 * Returns tag value
	 * @return tag code
	 */
	public int getTag() {
		// Returns the packed int code, for example 0x9F02 = 40706 for Tag9F02, or 0 for the
		// constants that have no code here.
		return this.tag;
	}

    /**
     * Looks up a code without throwing: it returns the first constant in declaration order whose
     * code equals tagValue, or null. For example, getTagSafe(0x9F02) gives Tag9F02 and
     * getTagSafe(0x1234) gives null, so callers must check for null.
     */
    public static Tag getTagSafe(int tagValue) {
        // values() returns a fresh copy of the constant array on each call, and the scan is
        // linear. Each lookup therefore allocates an array and may walk every constant.
        for (Tag tag: Tag.values()) {
            if (tag.getTag() == tagValue) {
                return tag;
            }
        }
        // Reached when no constant matches, which includes any negative value such as an unmasked
        // sign-extended byte.
        return null;
    }
	
	/**
	 * Can return an empty string for constants declared without a name.
	 */
	public String getName() {
	    return this.name;
    }
	
	/**
	 * Returns the text passed as the constructor's last argument; it is empty for many of the
	 * protocol entries.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Uses the same first-match scan as getTagSafe, but for a missing code it throws a plain
	 * checked Exception instead of returning null, so callers must catch or declare Exception. A
	 * lookup by 0 returns TagAsi here too.
	 */
	public static Tag getTag(int tagValue) throws Exception {
		for (Tag tag: Tag.values()) {
			if (tag.tag == tagValue)
				return tag;
		}
		// %X prints the int in upper-case hex with no prefix or padding. For example, 0x5f1 gives
		// "Unknown tag: 5F1", and -1 gives "Unknown tag: FFFFFFFF" because a negative int is shown
		// as its unsigned 32-bit value.
		throw new Exception("Unknown tag: " + String.format("%X", tagValue));
	}
}
