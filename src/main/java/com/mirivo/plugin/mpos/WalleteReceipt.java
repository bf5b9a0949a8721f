/*
 * Builds the text rows of an Italian-language receipt from pinpad outcome data, choosing the
 * layout by operation type: DLL, payment, reversal, session close or host totals. All of the work
 * happens in the constructor, which appends rows in order to the inherited mReceiptRows list. Each
 * row pairs text padded by align to a 24-character width with an integer attribute. Private
 * helpers derive the card technology and application label from the outcome data, and totals
 * writes the block shared by the close-session and totals layouts. The signature flag is captured
 * once at construction and reported later by isSignatureRequired.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.result.MposPayment;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;
import com.mirivo.sdk.wallete.pinpad.PinpadTotalData;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Apart from the inherited row list, an instance holds only the signature flag. A null outcome
 * yields a receipt with no rows and no signature required.
 */
public class WalleteReceipt extends MposReceipt {

    /**
     * Set from CARD_SIGN when data is present and false otherwise. On a performed payment it
     * chooses between the signature block and the PIN line.
     */
    private final boolean isSignatureRequired;

    /**
     * Treats the input as hundredths of the currency unit and formats it with the Italian locale's
     * currency format.
     */
    private static String formatCurrency(final int input) {
        // Math.pow returns a double, so the division keeps the fraction. For example, 12345
        // becomes 123.45, which is printed with the euro symbol and a comma decimal separator.
        double amount = (input / Math.pow(10, 2));
        NumberFormat nf;
        nf = NumberFormat.getCurrencyInstance(Locale.ITALY);
        return nf.format(amount);
    }

    /**
     * The type argument selects the layout, and the result code only matters for the
     * ESEGUITA/NEGATA verdict and, in payments, for the signature or PIN section. Rows are
     * appended strictly in the order written below, so reordering statements reorders the receipt.
     */
    public WalleteReceipt(final PinpadOutcomeData data, final MposServiceOperationReceipt.OperationType type, final MposTransactionResult.TransactionResultCode result){
        // Returning here leaves the row list untouched, and the final flag must still be assigned
        // before the return.
        if (data == null){
            isSignatureRequired = false;
            return;
        }
        // This is read before the switch, so every non-null outcome sets the flag, although only
        // the payment layout uses it to choose rows.
        isSignatureRequired = data.getBoolean(PinpadOutcomeData.CARD_SIGN);
        // This is computed for every type but consulted only by the payment and reversal layouts.
        // getTechnologyType never returns null, so the equals calls below are safe to make on it.
        final MposTransactionResult.TechnologyTypeCode tech = getTechnologyType(data);
        // Operation types without a case fall to default and add no rows.
        switch (type) {
            case OPERATION_TYPE_DLL:
                // The integer is handed to ReceiptRow as the row attribute together with the
                // padded text.
                mReceiptRows.add(new ReceiptRow(align("PRIMO DLL", RowAlign.CENTER, " "), 17));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("TML " + data.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID, ""), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("Data " + data.getString(PinpadOutcomeData.COMMON_TRANS_DATE,"") + " Ora " + data.getString(PinpadOutcomeData.COMMON_TRANS_TIME), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("STAN " + data.getString(PinpadOutcomeData.COMMON_STAN, ""), RowAlign.LEFT, " "), 16));
                // With pad "--" and CENTER, the loop writes (24-2)/2 = 11 copies of "--" before
                // the text, giving a 24-dash separator line.
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                // OK or KO depends only on whether the key is present in the outcome, not on its
                // value. The same test applies to each following status line.
                mReceiptRows.add(new ReceiptRow(align("Mutua Autenticazione:" + (data.contains(PinpadOutcomeData.DLL_MUTUA_AUTENTICAZIONE) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                mReceiptRows.add(new ReceiptRow(align("Chiave msg.servizio:" + (data.contains(PinpadOutcomeData.DLL_CHIAVE_MSG_SERVIZIO) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                mReceiptRows.add(new ReceiptRow(align("Chiavi msg.finanziari:" + (data.contains(PinpadOutcomeData.DLL_CHIAVI_MSG_FINANZIARI) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                mReceiptRows.add(new ReceiptRow(align("Chiavi prot.AP:" + (data.contains(PinpadOutcomeData.DLL_CHIAVI_PROT_AP) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                mReceiptRows.add(new ReceiptRow(align("Chiavi prot.PIN block:" + (data.contains(PinpadOutcomeData.DLL_CHIAVI_PROT_PIN_BLOCK) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                // The heading is always printed, and the entries below it appear only when
                // isThereCA reports some.
                mReceiptRows.add(new ReceiptRow(align("Chiavi CA", RowAlign.LEFT, " "), 16));
                if (data.isThereCA()) {
                    for (final String ca : data.getCA()) {
                        // Each CA string is followed by the fixed suffix written here.
                        mReceiptRows.add(new ReceiptRow(align(ca + "(866) OK", RowAlign.LEFT, " "), 16));
                    }
                }
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                mReceiptRows.add(new ReceiptRow(align("Par.tecnici (301) " + (data.contains(PinpadOutcomeData.DLL_PAR_TECNICI) ? "OK" : "KO"), RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("--", RowAlign.CENTER, "--"), 16));
                // As with the CA block, this heading always appears, even when the acquiring list
                // is skipped.
                mReceiptRows.add(new ReceiptRow(align("Par.acquiring:", RowAlign.LEFT, " "), 16));
                if (data.isThereAquaring()) {
                    for (final String aqr : data.getAcquiring()) {
                        mReceiptRows.add(new ReceiptRow(align(aqr + "(311) OK", RowAlign.LEFT, " "), 16));
                    }
                }
                mReceiptRows.add(new ReceiptRow(align("==", RowAlign.CENTER, "=="), 16));
                mReceiptRows.add(new ReceiptRow(align("Operazione completata", RowAlign.CENTER, " "), 17));
                // CODE_RESULT exactly 1 means operative. Any other value, including whatever
                // getInt returns for a missing key, prints the non-operative line.
                final int status = data.getInt(PinpadOutcomeData.CODE_RESULT);
                mReceiptRows.add(new ReceiptRow(align(status != 1 ? "TERMINALE NON OPERATIVO" : "TERMINALE OPERATIVO", RowAlign.CENTER, " "), 17));
                mReceiptRows.add(new ReceiptRow(align("==", RowAlign.CENTER, "=="), 16));

                // This fixed notice is split into lines shorter than 24 characters, so LEFT
                // alignment pads each one to the full width.
                mReceiptRows.add(new ReceiptRow(align("Vi informiamo che il", RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("vostro POS e stato", RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("attivato alle seguenti", RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("convenzioni:", RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("CARTASI", RowAlign.LEFT, " "), 16));
                mReceiptRows.add(new ReceiptRow(align("PAGOBANCCOMAT", RowAlign.LEFT, " "), 16));
                break;
            case OPERATION_TYPE_PAYMENT: {
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                // A missing acquirer name becomes "", which align replaces with a single space,
                // giving a blank 24-space row.
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_ACQUIRER_NAME, ""), RowAlign.CENTER, " "), 57));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("ACQUISTO", RowAlign.CENTER, " "), 57));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_2, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("Esercente " + data.getString(PinpadOutcomeData.COMMON_DEALER_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("Acq. Code " + data.getString(PinpadOutcomeData.COMMON_ACQUIRER_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("Data " + data.getString(PinpadOutcomeData.COMMON_TRANS_DATE, "") + " Ora " + data.getString(PinpadOutcomeData.COMMON_TRANS_TIME, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("TML " + data.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID, "") + " STAN " + data.getString(PinpadOutcomeData.COMMON_STAN, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("PAN " + data.getString(PinpadOutcomeData.CARD_PAN, ""), RowAlign.LEFT, " "), 24));
                // Only contactless prints the insert mode uppercased with no prefix. Contact chip,
                // magnetic stripe and unknown all take the B.C. branch.
                if (tech.equals(MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP)) {
                    mReceiptRows.add(new ReceiptRow(align("Mod. " + data.getString(PinpadOutcomeData.COMMON_EXECUTION_MODE, ""), RowAlign.LEFT, " " + data.getString(PinpadOutcomeData.COMMON_INSERT_DATA_MODE, "").toUpperCase()), 24));
                }else{
                    mReceiptRows.add(new ReceiptRow(align("Mod. " + data.getString(PinpadOutcomeData.COMMON_EXECUTION_MODE, ""), RowAlign.LEFT, "  B.C. " + data.getString(PinpadOutcomeData.COMMON_INSERT_DATA_MODE, "")), 24));
                }
                // The LEFT pad is a second column appended right after the text. If both together
                // exceed 24 characters, the row keeps its full length, because align never
                // truncates.
                mReceiptRows.add(new ReceiptRow(align("OPER: " + data.getString(PinpadOutcomeData.CARD_OPERATION_NUM, ""), RowAlign.LEFT, "  AUT: " + data.getString(PinpadOutcomeData.COMMON_APPROVAL_CODE, "")), 24));
                mReceiptRows.add(new ReceiptRow(align("TCC:" + data.getString(PinpadOutcomeData.COMMON_COUNTRY_CODE, ""), RowAlign.LEFT, "   TT:" + data.getString(PinpadOutcomeData.COMMON_TRANS_TYPE, "") + " TrCC:" + data.getString(PinpadOutcomeData.COMMON_CURR_CODE, "")), 24));
                // Chip detail rows are printed for every technology except magnetic stripe,
                // including unknown.
                if (!tech.equals(MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE)) {
                    mReceiptRows.add(new ReceiptRow(align("A.ID " + data.getString(PinpadOutcomeData.COMMON_APPLICATION, ""), RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align("APPL: " + getTypeCard(data), RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align("ATC: " + data.getString(PinpadOutcomeData.COMMON_TRANS_COUNTER, ""), RowAlign.LEFT, "  UN: " + data.getString(PinpadOutcomeData.COMMON_UNPREDICT_NUMBER, "")), 24));
                    mReceiptRows.add(new ReceiptRow(align("ARC: " + data.getString(PinpadOutcomeData.COMMON_AUTH_RESPONSE_CODE, ""), RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align("TVR: " + data.getString(PinpadOutcomeData.COMMON_TVR, ""), RowAlign.LEFT, "  A.C.: " + data.getString(PinpadOutcomeData.COMMON_ACTION_CODE, "")), 24));
                    mReceiptRows.add(new ReceiptRow(align("AAC: " + data.getString(PinpadOutcomeData.CARD_TRANS_CRYPTO, ""), RowAlign.LEFT, " "), 24));
                    final String issuer = "IAD: " + data.getString(PinpadOutcomeData.COMMON_ISSUER_APP_DATA, "");

                    // Split the issuer data into up to three lines of 24 characters
                    final Matcher m = Pattern.compile(".{1,24}").matcher(issuer);
                    // Each find consumes the next chunk of up to 24 characters. A 50-character
                    // string gives chunks of 24, 24 and 2; a shorter string leaves the later
                    // strings empty. Text beyond 72 characters gets no row.
                    final String s1 = m.find() ? issuer.substring(m.start(), m.end()) : "";
                    final String s2 = m.find() ? issuer.substring(m.start(), m.end()) : "";
                    final String s3 = m.find() ? issuer.substring(m.start(), m.end()) : "";
                    // All three rows are always added, so empty chunks print as 24-space blank
                    // lines.
                    mReceiptRows.add(new ReceiptRow(align(s1, RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align(s2, RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align(s3, RowAlign.LEFT, " "), 24));
                } else {
                    // Magnetic stripe gets only the action code in place of the chip block.
                    mReceiptRows.add(new ReceiptRow(align("A.C " + data.getString(PinpadOutcomeData.COMMON_ACTION_CODE, ""), RowAlign.LEFT, " "), 24));
                }

                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                // The amount text is printed exactly as the outcome supplies it; formatCurrency is
                // not applied here.
                mReceiptRows.add(new ReceiptRow(align("IMPORTO " + data.getString(PinpadOutcomeData.COMMON_AMOUNT_CURRENCY, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                final String approved;
                // Only RESULT_TRANSACTION_PERFORMED counts as executed, and every other result
                // code prints NEGATA.
                if (result == MposTransactionResult.TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
                    approved = "ESEGUITA";
                } else {
                    approved = "NEGATA";
                }
                mReceiptRows.add(new ReceiptRow(align("TRANSAZIONE " + approved, RowAlign.CENTER, " "), 57));
                // The single-argument getString decides whether the CVM lines appear at all. The
                // second read uses an empty default for the printed text.
                if (data.getString(PinpadOutcomeData.COMMON_ON_DEVICE_CVM) != null) {
                    mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 8));
                    mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_ON_DEVICE_CVM, ""), RowAlign.CENTER, " "), 24));
                }
                // A declined payment gets neither the signature block nor the PIN line.
                if (result == MposTransactionResult.TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
                    if (isSignatureRequired) {
                        mReceiptRows.add(new ReceiptRow(align("FIRMA", RowAlign.CENTER, " "), 24));
                        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 28));
                        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 28));
                        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 28));
                        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 28));
                        // With text and pad both ".", CENTER writes 11 dots, the dot, then 12
                        // more, giving a 24-dot line under four blank rows.
                        mReceiptRows.add(new ReceiptRow(align(".", RowAlign.CENTER, "."), 28));
                    } else {
                        mReceiptRows.add(new ReceiptRow(align("PIN Transaction", RowAlign.CENTER, " "), 24));
                    }
                }
                // This footer and the one in the reversal layout are identical, so changes to one
                // usually belong in both.
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 8));
                mReceiptRows.add(new ReceiptRow(align("(copia per il cliente)", RowAlign.CENTER, " "), 8));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_COURTESY_MSG, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_CLOSING_RECEIPT, ""), RowAlign.CENTER, " "), 24));

                break;
            }
            // Close-session and totals share the same body from totals and differ only in this
            // header.
            case OPERATION_TYPE_CLOSESESSION:
                mReceiptRows.add(new ReceiptRow(align("CHIUSURA", RowAlign.CENTER, " "), 17));
                totals(data);
                break;
            // This layout mirrors the payment layout but has no IAD split, no CVM line and no
            // signature or PIN section.
            case OPERATION_TYPE_REVERSAL: {
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_ACQUIRER_NAME, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("STORNI", RowAlign.CENTER, " "), 25));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_2, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3, ""), RowAlign.CENTER, " "), 24));

                mReceiptRows.add(new ReceiptRow(align("Esercente " + data.getString(PinpadOutcomeData.COMMON_DEALER_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("Acq. Code " + data.getString(PinpadOutcomeData.COMMON_ACQUIRER_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("Data " + data.getString(PinpadOutcomeData.COMMON_TRANS_DATE, "") + " Ora " + data.getString(PinpadOutcomeData.COMMON_TRANS_TIME, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("TML " + data.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID, "") + " STAN " + data.getString(PinpadOutcomeData.COMMON_STAN, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("B.C. " + data.getString(PinpadOutcomeData.COMMON_EXECUTION_MODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("PAN " + data.getString(PinpadOutcomeData.CARD_PAN, ""), RowAlign.LEFT, " "), 24));
                // As in payments, the application rows are skipped only for magnetic stripe.
                if (!tech.equals(MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE)) {
                    mReceiptRows.add(new ReceiptRow(align("A.ID " + data.getString(PinpadOutcomeData.COMMON_APPLICATION, ""), RowAlign.LEFT, " "), 24));
                    mReceiptRows.add(new ReceiptRow(align("APPL " + getTypeCard(data), RowAlign.LEFT, " "), 24));
                }
                mReceiptRows.add(new ReceiptRow(align("CAUSALE: " + data.getString(PinpadOutcomeData.COMMON_FUNCTION_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("MOTIVO: " + data.getString(PinpadOutcomeData.COMMON_REASON_CODE, "") + " TrCC " + data.getString(PinpadOutcomeData.COMMON_CURR_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("A.C: " + data.getString(PinpadOutcomeData.COMMON_ACTION_CODE, ""), RowAlign.LEFT, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align("IMPORTO " + data.getString(PinpadOutcomeData.COMMON_AMOUNT_CURRENCY, ""), RowAlign.CENTER, " "), 57));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                final String approved;
                if (result == MposTransactionResult.TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
                    approved = "ESEGUITA";
                } else {
                    approved = "NEGATA";
                }
                // The verdict rule is the same as in payments: only a performed result prints
                // ESEGUITA.
                mReceiptRows.add(new ReceiptRow(align("TRANSAZIONE " + approved, RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 8));
                mReceiptRows.add(new ReceiptRow(align("(copia per il cliente)", RowAlign.CENTER, " "), 8));
                mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_COURTESY_MSG, ""), RowAlign.CENTER, " "), 24));
                mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_CLOSING_RECEIPT, ""), RowAlign.CENTER, " "), 24));
                break;
            }
            // This uses the same totals body as the close-session case.
            case OPERATION_TYPE_TOTALS:
                mReceiptRows.add(new ReceiptRow(align("TOTALI HOST", RowAlign.CENTER, " "), 17));
                totals(data);
                break;
            default:
                break;
        }
    }

    /**
     * This relies on data being non-null, which holds because the constructor returns early on
     * null. It appends the dealer and terminal header, then one block per acquirer total, then the
     * host and POS grand totals.
     */
    private void totals(final PinpadOutcomeData data) {
        mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1,""), RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1,""), RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_2,""), RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align(data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3,""), RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align("TML " + data.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID, ""), RowAlign.LEFT, " "), 16));
        mReceiptRows.add(new ReceiptRow(align("Data " + data.getString(PinpadOutcomeData.COMMON_TRANS_DATE,"") + " Ora " + data.getString(PinpadOutcomeData.COMMON_TRANS_TIME, ""), RowAlign.LEFT, " "), 16));
        mReceiptRows.add(new ReceiptRow(align("STAN " + data.getString(PinpadOutcomeData.COMMON_STAN, ""), RowAlign.LEFT, " "), 16));
        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 16));

        // Each acquirer adds five rows: its name, payments, reversals, total and a blank spacer.
        // An empty list goes straight to the grand totals.
        for (final PinpadTotalData total : data.getTotals()){
            mReceiptRows.add(new ReceiptRow(align(total.getString(PinpadTotalData.ACQUIRER_NAME), RowAlign.LEFT, " "), 16));
            // Amounts are read as integer hundredths and rendered by formatCurrency, so 5000
            // prints as 50,00 with the euro symbol.
            mReceiptRows.add(new ReceiptRow(align(formatCurrency(total.getInt(PinpadTotalData.PAYMENTS)), RowAlign.LEFT, " "), 16));
            mReceiptRows.add(new ReceiptRow(align(formatCurrency(total.getInt(PinpadTotalData.REVERSALS)), RowAlign.LEFT, " "), 16));
            mReceiptRows.add(new ReceiptRow(align(formatCurrency(total.getInt(PinpadTotalData.TOTALS)), RowAlign.LEFT, " "), 16));
            mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 1));
        }
        // "TOTALE HOST: " plus a formatted amount can exceed 24 characters. LEFT alignment then
        // adds only the single pad, with no truncation.
        mReceiptRows.add(new ReceiptRow(align("TOTALE HOST: " + formatCurrency(data.getInt(PinpadOutcomeData.TOTALS_HOST)), RowAlign.LEFT, " "), 48));
        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align("TOTALE POS: " + formatCurrency(data.getInt(PinpadOutcomeData.TOTALS_POS)), RowAlign.LEFT, " "), 48));
        mReceiptRows.add(new ReceiptRow(align(" ", RowAlign.CENTER, " "), 16));
        mReceiptRows.add(new ReceiptRow(align("OPERAZIONE ESEGUITA", RowAlign.CENTER, " "), 16));
    }

    /**
     * Compares COMMON_APPLICATION against five exact strings and returns the label written beside
     * the match. Any other value, including the empty default, yields "", so the APPL row shows
     * only its prefix.
     */
    private static String getTypeCard(final PinpadOutcomeData data) {
        final String card = data.getString(PinpadOutcomeData.COMMON_APPLICATION,"");
        return "A0000001410001".equals(card) ? "PagoBancomat" :
                "A0000000031010".equals(card) ? "VISA CREDIT" :
                        "A0000000032010".equals(card) ? "VISA DEBIT" :
                                "A0000000041010".equals(card) ? "MASTERCARD" :
                                        "A0000000043060".equals(card) ? "MAESTRO" : "";
    }

    /**
     * A null outcome or an empty application gives UNKNOWN. The single matching string gives
     * PAGOBANCOMAT, and every other non-empty value is classed as CREDIT.
     */
    private static MposPayment.CardTypeCode getCardTypeCode(final PinpadOutcomeData data) {
        if (data == null) {
            return MposPayment.CardTypeCode.CARD_TYPE_UNKNOWN;
        }
        final String card = data.getString(PinpadOutcomeData.COMMON_APPLICATION,"");
        return card.length() == 0 ? (MposPayment.CardTypeCode.CARD_TYPE_UNKNOWN) :
                        "A0000001410001".equals(card) ? (MposPayment.CardTypeCode.CARD_TYPE_PAGOBANCOMAT) : (MposPayment.CardTypeCode.CARD_TYPE_CREDIT);
    }

    /**
     * The technology is derived from COMMON_INSERT_DATA_MODE. An empty or missing value gives
     * UNKNOWN, "icc" gives contact chip and "mag" gives magnetic stripe, both compared
     * case-insensitively. Any other non-empty text is treated as contactless.
     */
    private MposTransactionResult.TechnologyTypeCode getTechnologyType(final PinpadOutcomeData data) {
        if (data == null) {
            return MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_UNKNOWN;
        }
        final String type = data.getString(PinpadOutcomeData.COMMON_INSERT_DATA_MODE, "");
        return type.length() == 0 ? (MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_UNKNOWN)
                : "icc".equals(type.toLowerCase())
                ? (MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP) : "mag".equals(type.toLowerCase())
                ? (MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE) : MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP;
    }

    /**
     * Selects the padding branch in align.
     */
    private enum RowAlign {
        CENTER,
        RIGHT,
        LEFT;
    }

    /**
     * Pads text toward a fixed width of 24 characters and never truncates, so longer text is
     * returned trimmed but otherwise whole. Null or empty text becomes a single space before
     * padding.
     */
    private static String align(final String text, final RowAlign align, final String pad) {
        final StringBuilder sb = new StringBuilder("");
        // Trimming turns a one-space argument into "". The blank rows built with " " therefore
        // center an empty string, giving 12 pads and then a fill to 24.
        final String textOrEmpty = text != null && text.length() > 0 ? (text.trim()) : " ";
        switch (align) {
            case CENTER:
                // Integer division floors the left margin. For "ACQUISTO" (8 characters) this
                // writes 8 pads; for "FIRMA" (5 characters) it writes 9, and the fill loop adds 10
                // on the right.
                for (int i = 0; i < (24 - textOrEmpty.length()) / 2; i++) {
                    sb.append(pad);
                }
                sb.append(textOrEmpty);
                // The fill stops as soon as the length reaches 24. A two-character pad can
                // overshoot to 25 when an odd gap remains.
                while (sb.length() < 24) {
                    sb.append(pad);
                }
                break;
            case RIGHT:
                // This writes 24 minus the text length copies of the pad. With a one-character pad
                // the text ends exactly at column 24 and the following loop adds nothing.
                for (int i = 0; i < 24 - textOrEmpty.length(); i++) {
                    sb.append(pad);
                }
                sb.append(textOrEmpty);
                while (sb.length() < 24) {
                    sb.append(pad);
                }
                break;
            case LEFT:
                // The pad is written once, as a second column (such as "  AUT: ..."); spaces fill
                // the rest of the row.
                sb.append(textOrEmpty);
                while (sb.length() < 24) {
                    // The pad is chosen only while the length still equals the text length, which
                    // is the first pass. After that, only spaces are added. For "ARC: 00" (7
                    // characters) with pad " ", one pad and 16 spaces follow, giving 24.
                    sb.append(sb.length() == textOrEmpty.length() ? pad : " ");
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Produces a debug dump with one line per row, the text between ">" and "<" so padding
        // stays visible, followed by the attribute.
        final StringBuilder sb = new StringBuilder();
        for (final ReceiptRow row : mReceiptRows) {
            sb.append(">");
            sb.append(row.getText());
            sb.append("<");
            sb.append("Row attr = ").append(row.getAttribute());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the flag captured in the constructor. It is false for a null outcome, even though no
     * rows were built.
     */
    @Override
    public boolean isSignatureRequired() {
        return isSignatureRequired;
    }
}
