// Stand-in sample cards for the reader's slot, built here from readable data: a German health
// card, a Belgian eID, an Austrian card and a card of no known type.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public final class SampleCards {

    private static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");

    public static final String GERMAN_PERSONAL_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n"
            + "<UC_PersoenlicheVersichertendatenXML>\n<Versicherter>\n"
            + "<Versicherten_ID>A123456780</Versicherten_ID>\n"
            + "<Person>\n<Geburtsdatum>19700301</Geburtsdatum>\n<Vorname>Erika</Vorname>\n"
            + "<Nachname>Mustermann</Nachname>\n<Geschlecht>W</Geschlecht>\n"
            + "<StrassenAdresse>\n<Postleitzahl>51373</Postleitzahl>\n<Ort>Leverkusen</Ort>\n"
            + "<Land>\n<Wohnsitzlaendercode>D</Wohnsitzlaendercode>\n</Land>\n"
            + "<Strasse>Heidestraße</Strasse>\n<Hausnummer>17</Hausnummer>\n</StrassenAdresse>\n"
            + "</Person>\n</Versicherter>\n</UC_PersoenlicheVersichertendatenXML>\n";

    public static final String GERMAN_INSURANCE_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n"
            + "<UC_AllgemeineVersicherungsdatenXML>\n<Versicherter>\n<Versicherungsschutz>\n"
            + "<Beginn>20200101</Beginn>\n<Kostentraeger>\n<Kostentraegerkennung>109500969</Kostentraegerkennung>\n"
            + "<Kostentraegerlaendercode>D</Kostentraegerlaendercode>\n<Name>Muster Krankenkasse</Name>\n"
            + "</Kostentraeger>\n<EndeVersicherungsnachweis>20291231</EndeVersicherungsnachweis>\n"
            + "</Versicherungsschutz>\n<Zusatzinfos>\n<ZusatzinfosGKV>\n<Versichertenart>1</Versichertenart>\n"
            + "<Zusatzinfos_Abrechnung_GKV>\n<WOP>38</WOP>\n</Zusatzinfos_Abrechnung_GKV>\n</ZusatzinfosGKV>\n"
            + "</Zusatzinfos>\n</Versicherter>\n</UC_AllgemeineVersicherungsdatenXML>\n";

    private SampleCards() {
    }

    /** T=1; DF.HCA with EF.PD (SFI 1) and EF.VD (SFI 2); MF with EF.GDO (SFI 2) of issuer 80 27. */
    public static SmartCard germanHealthCard() {
        byte[] personal = gzip(GERMAN_PERSONAL_XML);
        ByteArrayOutputStream pd = new ByteArrayOutputStream();
        pd.write(personal.length >> 8);
        pd.write(personal.length);
        pd.writeBytes(personal);

        byte[] insurance = gzip(GERMAN_INSURANCE_XML);
        int end = 8 + insurance.length - 1;
        ByteArrayOutputStream vd = new ByteArrayOutputStream();
        vd.writeBytes(new byte[]{0, 8, (byte) (end >> 8), (byte) end, 0, 0, 0, 0});
        vd.writeBytes(insurance);

        return new SmartCard(bytes(0x3B, 0x85, 0x01, 0x45, 0x47, 0x4B, 0x30, 0x31), true)
                .file("D27600000102", new byte[0])
                .file("D27600000102/01", pd.toByteArray())
                .file("D27600000102/02", vd.toByteArray())
                .file("3F00", new byte[0])
                .file("3F00/02", bytes(0x5A, 0x0A, 0x80, 0x27, 0x60, 0x01, 0x23, 0x45, 0x67, 0x89, 0x01, 0x23));
    }

    /** T=0; identity file 3F00/DF01/4031 and address file 3F00/DF01/4033 as tag-length-value records. */
    public static SmartCard belgianEidCard() {
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        record(identity, 1, "590123456789");
        record(identity, 3, "01.01.2020");
        record(identity, 4, "01.01.2030");
        record(identity, 5, "Gent");
        record(identity, 6, "80010112345");
        record(identity, 7, "Peeters");
        record(identity, 8, "Jan Maria");
        record(identity, 10, "Belg");
        record(identity, 11, "Gent");
        record(identity, 12, "01 JAN 1980");
        record(identity, 13, "M");
        ByteArrayOutputStream address = new ByteArrayOutputStream();
        record(address, 1, "Kerkstraat 1");
        record(address, 2, "9000");
        record(address, 3, "Gent");

        return new SmartCard(bytes(0x3B, 0x14, 0x96, 0x42, 0x45, 0x49, 0x44), false)
                .file("3F00DF014031", identity.toByteArray())
                .file("3F00DF014033", address.toByteArray());
    }

    /** T=1 with IFSC and waiting times; MF with EF.GDO (SFI 2) of issuer 80 04. */
    public static SmartCard austrianCard() {
        return new SmartCard(bytes(0x3B, 0x86, 0x81, 0x31, 0xFE, 0x45, 0x41, 0x54, 0x2D, 0x45, 0x43, 0x44), true)
                .file("3F00", new byte[0])
                .file("3F00/02", bytes(0x5A, 0x0A, 0x80, 0x04, 0x00, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x34));
    }

    /** T=0; MF with EF.GDO (SFI 2) of an issuer no helper knows. */
    public static SmartCard unknownCard() {
        return new SmartCard(bytes(0x3B, 0x02, 0x55, 0x4E), false)
                .file("3F00", new byte[0])
                .file("3F00/02", bytes(0x5A, 0x0A, 0x80, 0x31, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88));
    }

    private static void record(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    private static byte[] gzip(String xml) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(xml.getBytes(ISO_8859_15));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
