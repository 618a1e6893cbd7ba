/*
 * Reads a card-group identifier and an application cryptogram from the chip card through the IIcc
 * interface that RalvelioSdk provides, sending ISO 7816 commands and parsing BER-TLV replies. The
 * identifier is first requested with one GET DATA command. If that yields nothing, the application
 * is selected, processing options are read, and the records listed in the AFL are scanned for tag
 * 9F1F, from which twelve characters are cut. The cryptogram path builds CDOL data from TLVs
 * supplied by the caller and sends GENERATE AC. Exceptions are printed rather than thrown, and
 * failures give null.
 */
package br.com.ralvelio.a900.internal.helpers;

import android.content.Context;
import android.util.Log;

import br.com.ralvelio.a900.root.RalvelioSdk;
import br.com.ralvelio.a900.util.HexUtil;

import com.pax.dal.IIcc;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

/**
 * Stateless: every method is static and shares only the log tag and the slot constant.
 */
public class IIccTicketLogHelper {

    private static final String TAG = "PinbankPaxA920";
    /**
     * Every isoCommand call in the class passes this slot, so all commands go to the same card.
     */
    private static final byte ICC_CARD_SLOT = (byte) 0;

    /**
     * Obtem identificador de grupo do cartão rota de cartão com cartões EMV.
     */
    public static String getTicketLogCardGroupIdentifierFromEmvCard(Context context, byte[] cardApplicationId) {
        String ticketLogCardGroupIdentifier;

        // obtem identificador de grupo do cartão, rota de cartão, ticket log.
        if ((ticketLogCardGroupIdentifier = getTicketLogCardGroupIdentifierFromApduGetData(context)) == null) {
            // Reached when GET DATA fails, returns a non-9000 status, is too short or yields
            // twelve zeros; the record-reading route then needs a valid cardApplicationId.
            ticketLogCardGroupIdentifier = getTicketLogCardGroupIdentifierFromDiscretionaryData(context, cardApplicationId);
        }

        return ticketLogCardGroupIdentifier;
    }



    private static String getTicketLogCardGroupIdentifierFromApduGetData(Context context) {
        String ticketLogCardGroupIdentifier = null;
        byte[] response;
        String responseHex;

        try {
            // A fresh IIcc is fetched from the SDK singleton for this single command, which is
            // sent as a bare four-byte header with no Lc or Le.
            response = RalvelioSdk
                    .getInstance()
                    .getIdal(context)
                    .getIcc()
                    .isoCommand(ICC_CARD_SLOT, HexUtil.hexStringToByteArray("80CADF60"));

            responseHex = HexUtil.byteArrayToHex(response);

            if (!isCommandResultSuccess(responseHex)) {
                Log.i(TAG, "Invalid response for get card group identifier from Apdeu Get Data.");
                return null;
            }

            // The reply needs more than 18 hex characters; the first three bytes are skipped and
            // the next six bytes, twelve hex characters, become the identifier, so an 18-character
            // reply leaves null.
            if (responseHex.length() > 18) {
                ticketLogCardGroupIdentifier = responseHex.substring(6, 18);
                // Twelve zeros are reset to null, which sends the caller to the fallback route.
                if (ticketLogCardGroupIdentifier.equalsIgnoreCase("000000000000")) {
                    ticketLogCardGroupIdentifier = null;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ticketLogCardGroupIdentifier;
    }

    /**
     * Walks the AFL hex in 8-character (4-byte) entries, reads each listed record in order and
     * returns the first 9F1F value as text, or null when none is found or an exception escapes,
     * including an AFL whose length is not a multiple of 8.
     */
    private static String getTag9F1FValue(IIcc icc, BerTlvParser berTlvParser, String afl) {
        String tag9F1FValue = null;
        String fileData;
        String fileDataFilter;
        String sfi;
        byte[] response;
        BerTlvs fileTlvs;
        BerTlv fileTag9F1F;

        try {

            // pega sfi, registro inicio, e registro fim da AFL.
            for (int aflIndex = 0; aflIndex < afl.length(); aflIndex += 8) {
                fileDataFilter = afl.substring(aflIndex, aflIndex + 8);

                // OR-ing 0x04 into the entry's first byte gives the READ RECORD reference byte;
                // the entry 10010300 gives 14 and records 01 to 03.
                sfi = String.format("%02X", (byte) ((Integer.parseInt(fileDataFilter.substring(0, 2), 16) | 0x04)));
                int recordStartIndex = Integer.parseInt(fileDataFilter.substring(2, 4), 16);
                int recordEndIndex = Integer.parseInt(fileDataFilter.substring(4, 6), 16);


                // faz leitura dos arquivos .
                for (int i = recordStartIndex; i <= recordEndIndex; i++) {
                    // READ RECORD is built as 00B2, record number and reference byte; the status
                    // word is not checked before parsing.
                    response = icc.isoCommand(ICC_CARD_SLOT, HexUtil.hexStringToByteArray("00B2" + String.format("%02X", i) + sfi));

                    fileTlvs = null;
                    try {
                        fileTlvs = berTlvParser.parse(response);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        try {
                            // Tenta obter tag 9F1F de forma alternativa.
                            fileData = HexUtil.byteArrayToHex(response);
                            // When BER parsing fails, the hex text is scanned for 9F1F at a byte
                            // boundary, and the next byte is taken as the value length.
                            int fileDataTag9F1FIndex = fileData.indexOf("9F1F");
                            // indexOf gives -1 when there is no match, and -1 % 2 is -1 in Java,
                            // so the loop stops; only odd positions, which would split a byte, are
                            // skipped.
                            while (fileDataTag9F1FIndex % 2 == 1) {
                                fileDataTag9F1FIndex = fileData.indexOf("9F1F", fileDataTag9F1FIndex + 1);
                            }
                            if (fileDataTag9F1FIndex >= 0) {
                                int fileDataTag9F1FSizeIndex = fileDataTag9F1FIndex + "9F1F".length();
                                int fileDataTag9F1FStartIndex = fileDataTag9F1FSizeIndex + 2;
                                // The byte after the tag is the value length, doubled into hex
                                // characters; 9F1F03414243 gives six characters and the text ABC,
                                // while a length past the data throws and is caught.
                                int fileDataTag9F1FSize = Integer.parseInt(fileData.substring(fileDataTag9F1FSizeIndex, fileDataTag9F1FStartIndex), 16) * 2;
                                int fileDataTag9F1FEndIndex = fileDataTag9F1FStartIndex + fileDataTag9F1FSize;
                                byte[] tag = HexUtil.hexStringToByteArray(fileData.substring(fileDataTag9F1FStartIndex, fileDataTag9F1FEndIndex));
                                tag9F1FValue = new String(tag);

                                return tag9F1FValue;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }


                    // After a failed parse whose scan found nothing, fileTlvs is still null, so
                    // this is skipped and the next record is read.
                    if (fileTlvs != null) {
                        fileTag9F1F = fileTlvs.find(new BerTag(0x9F, 0x1F));
                        if (fileTag9F1F != null) {
                            tag9F1FValue = new String(fileTag9F1F.getBytesValue());

                            return tag9F1FValue;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String getTicketLogCardGroupIdentifierFromDiscretionaryData(Context context, byte[] cardApplicationId) {
        String ticketLogCardGroupIdentifier = null;

        // Only 14 bytes are accepted because they are inserted as 14 hex characters, the seven
        // bytes that the 07 length in the SELECT command declares.
        if (cardApplicationId == null || cardApplicationId.length != 14) {
            Log.i("IIccTicketLogHelper", "Invalid aid.");
            return null;
        }

        BerTlvParser berTlvParser = new BerTlvParser();
        BerTlvs pdolTlvs;
        BerTlv aflTag94;
        String afl;

        try {
            byte[] response;
            IIcc icc = RalvelioSdk.getInstance().getIdal(context).getIcc();

            // Send Application Selection.
            response = icc.isoCommand(ICC_CARD_SLOT, HexUtil.hexStringToByteArray("00A4040007" + new String(cardApplicationId)));
            if (!isCommandResultSuccess(HexUtil.byteArrayToHex(response))) {
                Log.i(TAG, "Invalid response for send application selection.");
                return null;
            }

            // Get Processing Options.
            response = icc.isoCommand(ICC_CARD_SLOT, HexUtil.hexStringToByteArray("80A80000028300"));
            Log.i(TAG, HexUtil.byteArrayToHex(response));

            // The processing-options reply is parsed without a status check before the AFL is
            // looked up.
            pdolTlvs = berTlvParser.parse(response);
            if (pdolTlvs == null) {
                Log.i(TAG, "Invalid response for send application selection.");
                return null;
            }

            // obtem AFL file response.
            aflTag94 = pdolTlvs.find(new BerTag(0x94));
            if (aflTag94 == null) {
                Log.i(TAG, "Tag 94 (AFL) not found.");
                return null;
            }

            // The AFL is turned into hex so getTag9F1FValue can slice it as text.
            afl = HexUtil.byteArrayToHex(aflTag94.getBytesValue());
            // faz leitura dos arquivos e encontra tag 9F1F.
            String tag9F1FValue = getTag9F1FValue(icc, berTlvParser, afl);

            // trata da tag 9F1F encontrada.
            if (tag9F1FValue.length() >= 18) {
                // Characters 5 to 16 of the decoded 9F1F text, twelve in all, form the identifier,
                // and at least 18 characters are required.
                ticketLogCardGroupIdentifier = tag9F1FValue.substring(5, 17);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ticketLogCardGroupIdentifier;
    }


    /**
     * The bytes of cardApplicationId are read as hex text of TLV data, decoded and parsed; the
     * result is the whole GENERATE AC reply in hex, status word included, or null.
     */
    public static String getTicketLogCardApplicationCryptograms(Context context, byte[] cardApplicationId) {
        String ticketLogCardCgramsIdentifier = null;

        IIcc icc;

        try {
            Log.i(TAG, new String(cardApplicationId));

            BerTlvs cardTlvs = new BerTlvParser().parse(HexUtil.hexStringToByteArray(new String(cardApplicationId)));

            BerTlv tag95 = cardTlvs.find(new BerTag(0x95));
            BerTlv tag9A = cardTlvs.find(new BerTag(0x9A));
            BerTlv tag9F37 = cardTlvs.find(new BerTag(0x9F, 0x37));
            BerTlv tag82 = cardTlvs.find(new BerTag(0x82));
            BerTlv tag9F36 = cardTlvs.find(new BerTag(0x9F, 0x36));
            BerTlv tag9F10 = cardTlvs.find(new BerTag(0x9F, 0x10));

            // Dados CDOL montados com as tags do cartão, enviados no comando abaixo.
            StringBuilder cdolData = new StringBuilder();
            cdolData.append("000000000000");
            cdolData.append("000000000000");
            cdolData.append("0076");
            // When one of these tags is absent, find returns null, the getHexValue call throws,
            // and the catch leaves the result null.
            cdolData.append(tag95.getHexValue());
            cdolData.append("0986");
            cdolData.append(tag9A.getHexValue());
            cdolData.append("30");
            cdolData.append(tag9F37.getHexValue());
            cdolData.append(tag82.getHexValue());
            cdolData.append(tag9F36.getHexValue());
            // The builder holds hex characters, so the command halves its length for Lc: 60
            // characters give 1E.
            cdolData.append(tag9F10.getHexValue());

            // GENERATE AC over the CDOL data above, with its length as Lc. The hex returned to the
            // caller includes the trailing status word.
            String isoCommandCASAppCryptogramData = "80AE8000" + String.format("%02X", cdolData.length() / 2) + cdolData + "00";

            icc = RalvelioSdk.getInstance().getIdal(context).getIcc();

            byte[] response = icc.isoCommand(ICC_CARD_SLOT, HexUtil.hexStringToByteArray(isoCommandCASAppCryptogramData));
            ticketLogCardCgramsIdentifier = HexUtil.byteArrayToHex(response);

            // On a non-9000 status the reply already stored is dropped and null is returned.
            if (!isCommandResultSuccess(ticketLogCardCgramsIdentifier)) {
                Log.i(TAG, "Invalid response for send application selection.");
                return null;
            }

            if (ticketLogCardCgramsIdentifier.length() > 0) {
                Log.i(TAG, ticketLogCardCgramsIdentifier);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ticketLogCardCgramsIdentifier;
    }



    /**
     * Verifica se o codigo de retorno de um comando ISO foi bem sucedido
     */
    private static boolean isCommandResultSuccess(String commandResultHex) {
        boolean isSuccess = false;

        // Null or fewer than four hex characters count as failure; otherwise the last four are
        // compared case-insensitively, so 6F1A9000 passes.
        if (commandResultHex != null && commandResultHex.length() >= 4) {
            isSuccess = commandResultHex.substring(commandResultHex.length() - 4).equalsIgnoreCase("9000");
        }

        return isSuccess;
    }
}
