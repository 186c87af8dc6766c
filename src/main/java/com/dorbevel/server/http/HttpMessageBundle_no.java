/*
 * Supplies Norwegian texts for the HTTP server's log messages, keyed by message ID, through the
 * table that getContents hands to the LogMessageBundle base class.
 */
package com.dorbevel.server.http;

import oracle.j2ee.logging.HttpMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

public class HttpMessageBundle_no extends LogMessageBundle
  implements HttpMessageIDs
{
  /**
   * Each row pairs a message ID with its text, and {0}, {1} and {2} mark where the message
   * arguments go. Rows need not follow ID order.
   */
  private static final Object[][] CONTENTS = 
  {
	{ "J2EE HTTP-00005", 	"Intern tjenerfeil under betjening av HTTP-forespørsel av {0}"},
	{ "J2EE HTTP-00002", 	"Intern feil ved bekreftelse av HTTP-svar"},
	{ "J2EE HTTP-00006", 	"Intern feil i HttpServer"},

	
	{ "J2EE HTTP-00007", 	"Intern feil forårsaket ved forsøk på å opprette standard Web-applikasjon for området: {0}"},
	{ "J2EE HTTP-00003", 	"Intern feil forårsaket ved forsøk på å opprette Web-applikasjonen. {0}"},
	{ "J2EE HTTP-00004", 	"Intern feil forårsaket ved forsøk på å opprette Web-applikasjonen {0} som er definert i Web-området {1}. {2}"},		
	{ "J2EE HTTP-00008", 	"Feil ved oppdatering av konfigurasjon for området {0}"},

	{ "J2EE HTTP-00009", 	"Feil ved bygging av tldcache for applikasjonen {0}"},
        
	{ "J2EE HTTP-00001", 	        "Det ble funnet et unntak"},
	{ "J2EE HTTP-00010", 	"Intern feil forårsaket ved forsøk på å starte Web-området {0}. Kontroller oppføringene i filen {1}"},
	{ "J2EE HTTP-00011","Http-tjenerlytter initialisert på porten {0}"},
	{ "J2EE HTTP-00012", 		"Starter Web-området {0}"},
	{ "J2EE HTTP-00013", 		"Web-området {0} er startet"},
    	{ "J2EE HTTP-00014", 		"Starter Web-applikasjonen {0}"},
	{ "J2EE HTTP-00015", 			"Web-applikasjonen {0} er startet"},
	{ "J2EE HTTP-10001", 	"Kan ikke opprette sikker HTTP-lytter på grunn av {0}"},

  };

  /**
   * Returns the shared static array itself rather than a copy, so callers must leave it unchanged.
   */
  protected Object[][] getContents() {
    return CONTENTS;
  }

}
