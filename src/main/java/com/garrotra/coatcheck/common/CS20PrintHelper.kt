/*
 * Drives a POS printer through PosApiHelper to print three layouts: a card reader receipt, a
 * ticket, and a ticket report built from a TransactionSummary. Construction starts PrintInit in
 * the background. Each print method first joins that job, then issues alignment, bold and font
 * calls, each followed by text, bitmaps or separator lines. It ends with a paper feed and
 * PrintStart. The code treats alignment, bold and font as settings that stay in effect until
 * changed, so each block sets what it needs and later blocks reset them. Amounts have any "£"
 * removed and " GBP" appended. Report rows are padded into fixed-width columns by the private
 * string helpers.
 */
package com.garrotra.coatcheck.common

import android.graphics.Bitmap
import android.util.Log

import com.ctk.sdk.PosApiHelper
import com.garrotra.coatcheck.MyApp
import com.garrotra.coatcheck.models.TransactionSummary
import com.garrotra.coatcheck.utils.CommonFunctions

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CS20PrintHelper {
    var apiHelper: PosApiHelper = PosApiHelper.getInstance()
    private val printInit: Job

    init {
        // PrintInit runs on the IO dispatcher; each print method waits for it to finish before
        // sending anything to the printer.
        printInit = MainScope().launch(Dispatchers.IO) {
            apiHelper.PrintInit()
        }
    }

    /**
     * Every argument is optional and is printed only when non-empty. The fixed order is: logo,
     * header lines, address, reprint title, title, separator, amounts, grand total, main content,
     * retention note, date, separator, footers.
     */
    fun printCardReaderReceipt(
        tiffintomLogo: Bitmap? = null,
        rePrintTitle: String? = null,
        title: String? = null,
        header: String? = null,
        header1: String? = null,
        address: String? = null,
        actual_amount: String? = null,
        tip_amount: String? = null,
        grand_total: String? = null,
        main_content: String? = null,
        please: String? = null,
        final_date: String? = null,
        footer: String? = null,
        footer1: String? = null
    ) {
        // join returns at once after the init job has completed, so only a print started soon
        // after construction actually waits.
        runBlocking { printInit.join() }
        // After the bitmap, the font is reset and a blank line is printed so the text below does
        // not run into the logo.
        if (tiffintomLogo != null) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintBmp(tiffintomLogo)
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr("\n")
        }

        if (!Validators.isNullOrEmpty(header)) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr(header.toString())
        }

        if (!Validators.isNullOrEmpty(header1)) {
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr(header1.toString())
        }

        if (!Validators.isNullOrEmpty(address)) {
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr(address.toString())
        }

        if (!Validators.isNullOrEmpty(rePrintTitle)) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetFont(24, 24, 0x33.toByte())
            apiHelper.PrintStr(rePrintTitle.toString())
        }

        if (!Validators.isNullOrEmpty(title)) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetFont(24, 24, 0x33.toByte())
            apiHelper.PrintStr(title.toString())
        }

        // Bold and font are reset here so the separator and the amount lines below print plain,
        // whatever the title blocks left set.
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("--------------------------------")

        // The actual and tip amounts are printed only when a tip is given. For example, "£5.00"
        // becomes "5.00 GBP". An empty actual_amount is passed through unchanged.
        if (!Validators.isNullOrEmpty(tip_amount)) {
            var temp_actual_amount = actual_amount
            if (!Validators.isNullOrEmpty(actual_amount)) {
                temp_actual_amount =
                    actual_amount!!.replace("£", "") + " GBP"
            }

            apiHelper.PrintStr(temp_actual_amount)
            apiHelper.PrintStr(tip_amount!!.replace("£", "") + " GBP")
        }

        // Shadows the parameter; like the optional fields above, a missing grand total is left out.
        val grand_total =
            grand_total?.replace("£", "")?.plus(" GBP")
        // The emphasised style is set even when there is no grand total. The reset just after it
        // keeps main content in the plain style.
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x33.toByte())
        if (grand_total != null) apiHelper.PrintStr(grand_total)
        apiHelper.PrintSetAlign(0)
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())

        if (!Validators.isNullOrEmpty(main_content)) {
            apiHelper.PrintStr(main_content)
        }
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintStr("\n\n")

        // The value of please is only a switch: when it is non-empty, the two fixed lines are
        // printed instead of its text.
        if (!Validators.isNullOrEmpty(please)) {
            apiHelper.PrintStr("Please Retain Receipt")
            apiHelper.PrintStr("For Your Record")
        }

        if (!Validators.isNullOrEmpty(final_date)) {
            apiHelper.PrintStr(final_date)
        }
        apiHelper.PrintStr("--------------------------------")

        if (!Validators.isNullOrEmpty(footer)) {
            apiHelper.PrintStr(footer)
        }

        if (!Validators.isNullOrEmpty(footer1)) {
            apiHelper.PrintStr(footer1)
        }

        // These blank lines and the feed of 3 advance the paper past the last printed line.
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n\n\n\n\n")
        apiHelper.PrintFeedPaper(3)
        // PrintStart comes last in every print method, after all content and the feed have been
        // issued.
        apiHelper.PrintStart()
    }

    /**
     * Prints logo, merchant name, optional reprint title and title, a separator, the ticket
     * number, the amount, then the print time.
     */
    fun printTicket(
        tiffintomLogo: Bitmap? = null,
        rePrintTitle: String? = null,
        title: String? = null,
        grand_total: String? = null,
        recepitNumber:String? = null,
        recepitDate:String? = null

    ) {
        Log.e("brandLogo","brandLogo ${tiffintomLogo}")
        runBlocking { printInit.join() }

        if (tiffintomLogo != null) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintBmp(tiffintomLogo)
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr("\n")
        }
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        // The merchant name is always printed, read from the app's stored preferences; it is not
        // passed in like the other fields.
        apiHelper.PrintStr(MyApp.getInstance().myPreferences.merchantBusinesses.name)

        if (!Validators.isNullOrEmpty(rePrintTitle)) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetFont(24, 24, 0x33.toByte())
            apiHelper.PrintStr(rePrintTitle.toString())
        }

        if (!Validators.isNullOrEmpty(title)) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetFont(24, 24, 0x33.toByte())
            apiHelper.PrintStr(title.toString())
        }

        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("--------------------------------")

        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x33.toByte())
        if (!Validators.isNullOrEmpty(recepitNumber)) {
            // For example, a ticket number "A12" prints as "Ticket No:- A12".
            apiHelper.PrintStr("Ticket No:-" + " " + recepitNumber.toString())
        }

        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x33.toByte())

        if (!Validators.isNullOrEmpty(grand_total)) {
            // The safe call sits after the non-empty check, so "£3.50" prints as "3.50 GBP".
            apiHelper.PrintStr(grand_total?.replace("£", "") + " GBP")
        }


        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        // The printed date is the device's current time when printing runs, formatted with the
        // pattern passed here; no argument supplies it.
        apiHelper.PrintStr("Receipt Date:-" + CommonFunctions.formatMiliToDesireFormat(Calendar.getInstance(Locale.getDefault()).timeInMillis, "yyyy-MM-dd hh:mma"))
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("--------------------------------")
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n")
        apiHelper.PrintStr("\n\n\n\n\n")
        apiHelper.PrintFeedPaper(3)
        apiHelper.PrintStart()
    }

    /**
     * Prints an optional logo, a separator, the merchant name, a "Ticket Report" heading and the
     * optional date range. It then prints four padded total rows: tickets, paid, free and payment
     * amount.
     */
    fun printMerchantPaymentReport(transactionSummary: TransactionSummary,bm: Bitmap?) {
        runBlocking { printInit.join() }

        if (bm != null) {
            apiHelper.PrintSetAlign(1)
            apiHelper.PrintBmp(bm)
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr("\n")
        }

        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("--------------------------------")
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr(MyApp.getInstance().myPreferences.merchantBusinesses.name)
        apiHelper.PrintStr("Ticket Report")

        // The date range is printed only when present, on its own bold line after two blank lines.
        if (!Validators.isNullOrEmpty(transactionSummary.date_range)) {
            apiHelper.PrintSetAlign(0)
            apiHelper.PrintSetBold(0)
            apiHelper.PrintSetFont(24, 24, 0x00.toByte())
            apiHelper.PrintStr("\n\n")
            apiHelper.PrintSetBold(1)
            apiHelper.PrintSetAlign(0)
            apiHelper.PrintStr(transactionSummary.date_range)
        }
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(1)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("\n\n")
        // Alignment is switched to 0 before the rows so the spaces added by preparePaymentTitle
        // line up the values.
        apiHelper.PrintStr("Total\n\n")
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetAlign(0)
        // Each value gets a ":" prefix before padding; the label is on the left and the value is
        // pushed right within 32 characters.
        apiHelper.PrintStr(preparePaymentTitle(":${transactionSummary.total}", "Tickets"))
        apiHelper.PrintStr(preparePaymentTitle(
            ":${transactionSummary.total_paid}",
            "Paid Tickets"
        ))
        apiHelper.PrintStr(preparePaymentTitle(":${transactionSummary.total_free}", "Free Tickets"))
        // Unlike the receipt amounts, this value has no "£" stripping; only " GBP" is appended.
        apiHelper.PrintStr(preparePaymentTitle(
            ":${transactionSummary.total_paid_amount} GBP",
            "Payments"
        ))

        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("--------------------------------")
        apiHelper.PrintSetAlign(1)
        apiHelper.PrintSetBold(0)
        apiHelper.PrintSetFont(24, 24, 0x00.toByte())
        apiHelper.PrintStr("\n\n\n\n\n\n\n")
        // This report feeds 5 lines instead of the 3 used by the other layouts.
        apiHelper.PrintFeedPaper(5)
        apiHelper.PrintStart()
    }

    /**
     * Returns the title, then spaces, then the value, padded so the line is 32 characters long.
     * For example, "Tickets" (7) and ":12" (3) give 32 − 10 = 22 spaces between them.
     */
    private fun preparePaymentTitle(totalTransaction: String?, totalTransactionTitle: String): String {
        val titleLength = if (Validators.isNullOrEmpty(totalTransaction)) 0 else totalTransaction?.length
        // When title plus value exceed 32, valueTitle goes negative, the loop runs zero times, and
        // the line is returned unpadded and longer than 32.
        val valueTitle = 32 - (totalTransactionTitle.length + titleLength!!)
        var addSpace = ""
        for (i in 0 until valueTitle) {
            addSpace = "$addSpace "
        }
        return "$totalTransactionTitle$addSpace$totalTransaction"
    }

    /**
     * Builds 18 spaces followed by "Orders Price  ", so "Orders" starts at column 18, where
     * reportDetail starts its orders value.
     */
    private fun reportHeader(widthSize: Int): String {
        val valueTitle = 18
        var addSpace = ""
        for (i in 0 until valueTitle) {
            addSpace = "$addSpace "
        }
        var heading = "${addSpace}Orders"

        heading = "$heading Price  "
        return heading

    }


    /**
     * Pads the title to 18 characters, then the orders value, then pads to 7 characters past
     * column 18 and adds the price. For example, "Coats", "4", "2.00" gives "Coats", 13 spaces,
     * "4", 6 spaces, "2.00". Empty orders or price values print as "-".
     */
    private fun reportDetail(widthSize: Int, ordersValue: String, priceValue: String, titleValue: String): String {

        var body: String
        val visibleSize: Int = 7
        val valueTitle = 18 - titleValue.length
        var addSpace = ""
        body = "${addSpace}${titleValue}"
        for (i in 0 until valueTitle) {
            body = "$body "
        }
        body = if (Validators.isNullOrEmpty(ordersValue)) {
            "${body}-"
        } else {
            "${body}${ordersValue}"
        }

        // The gap is measured from ordersValue's own length, so a longer orders value gets fewer
        // spaces before the price.
        val newOrdersValueLength = visibleSize - ordersValue.length
        if (Validators.isNullOrEmpty(priceValue)) {
            addSpace = ""
            for (i in 0 until newOrdersValueLength) {
                addSpace = "$addSpace "
            }
            body = "${body}$addSpace-"
        } else {
            addSpace = ""
            for (i in 0 until newOrdersValueLength) {
                addSpace = "$addSpace "
            }
            body = "${body}$addSpace${priceValue}"
        }
        return body
    }
}
