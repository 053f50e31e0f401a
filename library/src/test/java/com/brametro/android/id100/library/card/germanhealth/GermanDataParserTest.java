/*
 * Builds personal and insurance files the way the card stores them: a zero prefix followed by the
 * gzip of ISO-8859-15 XML. It then checks both the object form and the text form each parser
 * returns. The fixtures hold cases a parser could trip on: an empty element, an unknown nested
 * element, a nested provider with its own name and identifier, and an absent optional element.
 * Swapped documents and null input must give null.
 */
package com.brametro.android.id100.library.card.germanhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GermanDataParserTest {

    /**
     * Titel is empty and Extra holds an unknown nested element; the assertions expect an empty
     * title and no effect from Extra on the other fields.
     */
    private static final String PERSONAL_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n"
            + "<UC_PersoenlicheVersichertendatenXML><Versicherter>\n"
            + "<Versicherten_ID>X110123456</Versicherten_ID>\n"
            + "<Person><Geburtsdatum>19800115</Geburtsdatum><Vorname>Jürgen</Vorname><Nachname>Müller</Nachname>"
            + "<Geschlecht>M</Geschlecht><Titel></Titel><Extra><Nested/></Extra>"
            + "<StrassenAdresse><Postleitzahl>10115</Postleitzahl><Ort>Berlin</Ort><Land><Wohnsitzlaendercode>D</Wohnsitzlaendercode></Land>"
            + "<Strasse>Hauptstraße</Strasse><Hausnummer>5</Hausnummer></StrassenAdresse></Person>\n"
            + "</Versicherter></UC_PersoenlicheVersichertendatenXML>\n";

    /**
     * The settlement provider nests its own Kostentraegerkennung and Name inside Kostentraeger, so
     * the provider must keep Muster BKK and 101575519 while the nested values go to the settlement
     * provider.
     */
    private static final String INSURANCE_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n"
            + "<UC_AllgemeineVersicherungsdatenXML><Versicherter>"
            + "<Versicherungsschutz><Beginn>20200101</Beginn><Kostentraeger><Kostentraegerkennung>101575519</Kostentraegerkennung>"
            + "<Kostentraegerlaendercode>D</Kostentraegerlaendercode><Name>Muster BKK</Name>"
            + "<AbrechnenderKostentraeger><Kostentraegerkennung>101575500</Kostentraegerkennung><Name>Abrechnung BKK</Name></AbrechnenderKostentraeger>"
            + "</Kostentraeger><EndeVersicherungsnachweis>20301231</EndeVersicherungsnachweis></Versicherungsschutz>"
            + "<Zusatzinfos><ZusatzinfosGKV><Versichertenart>1</Versichertenart><Zusatzinfos_Abrechnung_GKV><WOP>72</WOP>"
            + "<Kostenerstattung><AerztlicheVersorgung>1</AerztlicheVersorgung><StationaererBereich>0</StationaererBereich></Kostenerstattung>"
            + "</Zusatzinfos_Abrechnung_GKV></ZusatzinfosGKV></Zusatzinfos>"
            + "</Versicherter></UC_AllgemeineVersicherungsdatenXML>";

    /** The file as the card holds it: a prefix of the given length, then the gzip of the XML. */
    private static byte[] file(int prefix, String xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[prefix]);
        // Closing the gzip stream in try-with-resources writes its trailer before toByteArray;
        // without the close, the compressed data would end early.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // Encoded as ISO-8859-15 to match the XML declaration, so ü and ß each take a single
            // byte.
            gzip.write(xml.getBytes(Charset.forName("ISO-8859-15")));
        }
        return out.toByteArray();
    }

    @Test
    public void parsesPersonalDataToObjectAndText() throws IOException {
        byte[] file = file(2, PERSONAL_XML);

        PersonalData data = PersonalData.parseAsObject(file);

        assertEquals("X110123456", data.getInsurantId());
        assertEquals("Jürgen", data.getFirstName());
        assertEquals("Müller", data.getLastName());
        assertEquals("19800115", data.getBirthdate());
        // An empty element gives an empty string rather than null, while the absent postal address
        // gives null.
        assertEquals("", data.getTitle());
        assertNull(data.getPostalAddress());
        assertEquals("Hauptstraße", data.getStreetAddress().street);
        assertEquals("10115", data.getStreetAddress().postalCode);
        assertEquals("D", data.getStreetAddress().countryCode);
        // The text form equals the XML with its newlines removed, including the one after the
        // declaration.
        assertEquals(PERSONAL_XML.replace("\n", ""), PersonalData.parseAsXmlString(file));
    }

    @Test
    public void parsesInsuranceDataWithNestedSettlementProvider() throws IOException {
        byte[] file = file(8, INSURANCE_XML);

        InsuranceData data = InsuranceData.parseAsObject(file);

        assertEquals("20200101", data.getStartDate());
        assertEquals("20301231", data.getExpiryDate());
        assertEquals("Muster BKK", data.getProvider().name);
        assertEquals("101575519", data.getProvider().identifier);
        assertEquals("Abrechnung BKK", data.getSettlementProvider().name);
        assertEquals("1", data.getInsurantType());
        assertEquals("72", data.getWop());
        assertEquals("0", data.getReimbursement().inpatientArea);
        // The fixture has no element for dental treatment, so that field is null.
        assertNull(data.getReimbursement().dentalTreatment);
        assertEquals(INSURANCE_XML.replace("\n", ""), InsuranceData.parseAsXmlString(file));
    }

    @Test
    public void givesNullForAnotherDocumentOrNoData() throws IOException {
        // Each file keeps the prefix length that parser is given in the other tests, so only the
        // root element differs and causes the null.
        assertNull(PersonalData.parseAsObject(file(2, INSURANCE_XML)));
        assertNull(InsuranceData.parseAsObject(file(8, PERSONAL_XML)));
        assertNull(PersonalData.parseAsObject(null));
        assertNull(InsuranceData.parseAsXmlString(null));
    }
}
