/*
 * Checks PcscReader, running over the native pcsc library and LibUSB, against the simulated reader
 * holding a Belgian eID sample card. Each test builds a PcscReader with one of its constructors,
 * finds the reader by vendor and product id, and then queries exchange level, PIN capabilities,
 * protocol, ATR, a transmission or the log. Setup loads the library and initialises LibUSB before
 * attaching the reader and inserting the card.
 */
package com.brametro.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.ReaderDevice;
import stubs.SampleCards;

@RunWith(RobolectricTestRunner.class)
public class PcscReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("PR-0001");
    private PcscReader pcsc;

    @Before
    public void openReader() {
        // as SmartcardAPI does before its first reader
        System.loadLibrary("pcsc");
        LibUSB.init(context);
        reader.attach(context, true);
        // A freshly inserted card is unpowered in the stub, which sends the ATR only in reply to a
        // power on.
        reader.insert(SampleCards.belgianEidCard());
    }

    @After
    public void close() {
        // Every test assigns pcsc, so close never meets null here; the second call checks that
        // closing twice is harmless.
        pcsc.close();
        pcsc.close();
    }

    @Test
    public void readsExchangeLevelAndPinCapsFromTheCcidDescriptor() {
        pcsc = new PcscReader();
        // Before a reader is found the exchange level is -1; searching then returns 1 for the
        // single attached reader.
        assertEquals(-1, pcsc.getExchangeLevel());
        assertEquals(1, pcsc.searchForReader((short) ReaderDevice.VENDOR_ID, (short) ReaderDevice.PRODUCT_ID));

        // The stub's dwFeatures include 0x00040000, extended APDU exchange, and its bPINSupport of
        // 0x01 allows verification only.
        assertEquals(PcscReader.EXCHANGE_LEVEL_APDU_EX, pcsc.getExchangeLevel());
        PcscReader.PinCaps caps = pcsc.getPinCaps();
        assertTrue(caps.SupportsVerify);
        assertFalse(caps.SupportsModify);
    }

    @Test
    public void usesTheEnforcedProtocolAndLogsWithTimes() {
        // With PROTOCOL_T1 enforced, getProtocol reports T=1 even for this card, which SampleCards
        // describes as T=0.
        pcsc = new PcscReader(2, PcscReader.PROTOCOL_T1);
        pcsc.searchForReader((short) ReaderDevice.VENDOR_ID, (short) ReaderDevice.PRODUCT_ID);
        PcscReader.Protocol protocol = new PcscReader.Protocol();

        assertTrue(pcsc.getProtocol(protocol));
        assertEquals(PcscReader.PROTOCOL_T1, protocol.Version);
        assertArrayEquals(SampleCards.belgianEidCard().getAtr(), pcsc.getAtr());
        PcscReader.TransmitData data = new PcscReader.TransmitData();
        // GET DATA; the card's status word 6D 00 is an ISO 7816 error, yet transmit returns true
        // and hands the status word back in ReceiveData.
        data.SendData = new byte[]{0x00, (byte) 0xCA, 0x00, 0x00};
        assertTrue(pcsc.transmit(data));
        assertArrayEquals(new byte[]{0x6D, 0x00}, data.ReceiveData);

        List<PcscReader.LogEntry> log = pcsc.getAllLogEntries();
        PcscReader.LogEntry last = log.get(log.size() - 1);
        // Entries carry a timestamp and a source line; the checks only bound them, within 60,000
        // ms of now and above zero.
        assertTrue(Math.abs(last.Time.getTime() - System.currentTimeMillis()) < 60_000);
        assertTrue(last.Line > 0);
    }

    @Test
    public void failsCardCallsWithoutCard() {
        pcsc = new PcscReader(1);
        pcsc.searchForReader((short) ReaderDevice.VENDOR_ID, (short) ReaderDevice.PRODUCT_ID);
        // The reader stays attached with an empty slot, so power on fails with the stub's ICC-mute
        // error 0xFE, logged as "error FE".
        reader.remove();

        PcscReader.CardState state = new PcscReader.CardState();
        // The call itself succeeds with timeout 0 but reports Present false; getAtr then gives an
        // empty array, not null.
        assertTrue(pcsc.checkForCard(state, 0));
        assertFalse(state.Present);
        assertArrayEquals(new byte[0], pcsc.getAtr());
        assertFalse(pcsc.getProtocol(new PcscReader.Protocol()));
        assertTrue(pcsc.getAllLogEntries().stream().anyMatch(entry -> entry.Message.equals("Power on failed, error FE")));
    }
}
