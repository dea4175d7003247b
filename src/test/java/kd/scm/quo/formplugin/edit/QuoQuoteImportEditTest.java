/*
 * Round-trips quote 500's material lines through Excel. importEdited exports the lines, downloads
 * the file and rewrites chosen cells in the rows matched by entry id. It then writes the sheet
 * under target, uploads it and returns the shown lines. The first test checks that the edited
 * lines come back recalculated in the new currency and tax rate. The second test checks two
 * things. Unknown base data, or an entry id outside the newest round, rejects a row and leaves
 * every line as it was. With taxtype 2 the price drives the tax price, and a single currency keeps
 * the line's own currency.
 */
package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.scm.quo.HostScript;

/** The quote lines go out to Excel and an edited sheet comes back into the matching lines. */
class QuoQuoteImportEditTest {

    /** Exports the lines, sets cells (entry id, column key, text, ...) in the sheet and uploads it. */
    private static String importEdited(HostScript host, String... cells) throws IOException {
        String out = host.run("op exportentry");
        assertTrue(out.contains("download: "), out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An offset of 10 skips the length of "download: "; the rest of the transcript, trimmed,
        // is the file key passed to the attachment file service.
        FileServiceFactory.getAttachmentFileService().download(out.substring(out.indexOf("download: ") + 10).trim(), bytes, "test");
        File file = new File("target/quote-import.xlsx");
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes.toByteArray()));
                OutputStream sheetOut = new FileOutputStream(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The cells arguments must come in triples of entry id, column key and new text.
            for (int i = 0; i < cells.length; i += 3) {
                // The header row is scanned too, but its entryid cell holds a title, so it does
                // not match an id.
                for (Row row : sheet) {
                    if (cells[i].equals(cell(sheet, row, "entryid").getStringCellValue())) {
                        // Every row with that id is changed, so a triple that rewrites entryid
                        // changes the key that any later triple would match.
                        cell(sheet, row, cells[i + 1]).setCellValue(cells[i + 2]);
                    }
                }
            }
            // The workbook is written inside try-with-resources, so the file is complete and
            // closed before the upload below reads it.
            workbook.write(sheetOut);
        }
        return host.run("upload importentry " + file.getPath() + "\nshow materialentry");
    }

    private static Cell cell(Sheet sheet, Row row, String key) {
        for (Cell title : sheet.getRow(0)) {
            // A column is found by the header title ending in "${key}", so the exported titles
            // must carry the field key as their suffix.
            if (title.getStringCellValue().endsWith("${" + key + "}")) {
                return row.getCell(title.getColumnIndex());
            }
        }
        throw new AssertionError("no column " + key);
    }

    @Test
    void exportedLinesEditedAndImportedAreRecalculated() throws IOException {
        HostScript host = new HostScript("quote.json");
        host.run("login 11\nopen quo_quote 500");
        // 5002 at 6% in USD: price = 22.6 / 1.06 = 21.3208 at four decimals; amount = 10 × 21.3208
        // = 213.21; tax = 226 − 213.21 = 12.79. For 5003, qty 8 gives amount 80, tax 10.4 and
        // taxamount 90.4.
        String shown = importEdited(host, "5002", "taxprice", "22.6", "5002", "taxrateid", "6", "5002", "quotecurr", "USD",
                "5003", "qty", "8");
        assertTrue(shown.contains("引入了2行"), shown);
        // priced in USD (4 decimals) at 6%
        assertTrue(shown.contains("id=5002 seq=2 entrystatus=A newestturns=2 material=轴承(1) unit=件(1) qty=10 price=21.3208 "
                + "taxprice=22.6 taxrateid=6%(2) taxrate=6 amount=213.21 tax=12.79 taxamount=226 quotecurr=美元(2)"), shown);
        assertTrue(shown.contains("id=5003 seq=3 entrystatus=A newestturns=2 material=轴承(1) unit=件(1) qty=8 price=10 "
                + "taxprice=11.3 taxrateid=13%(1) taxrate=13 amount=80 tax=10.4 taxamount=90.4"), shown);
        // The import changed existing lines only; the count stays at three.
        assertTrue(shown.contains("materialentry: 3 rows"), shown);
    }

    @Test
    void importsOnlyNewestRoundLinesByEntryIdAndRefusesUnknownBaseData() throws IOException {
        HostScript host = new HostScript("quote.json");
        host.run("login 11\nopen quo_quote 500");
        String before = host.run("show materialentry");
        // 5002 carries two unknown base data values, so the whole row is refused, qty 30 included.
        // 5003's id becomes 9999, which matches no line. 5001 belongs to an older round, so its
        // row is refused too.
        String shown = importEdited(host, "5002", "taxrateid", "99", "5002", "quotecurr", "XXX", "5002", "qty", "30",
                "5003", "entryid", "9999", "5001", "taxprice", "50");
        assertTrue(shown.contains("引入了0行，以下数据未引入：\n第2行：属性“税率”系统中没有值为'99'的基础资料\n属性“报价币别”系统中没有值为'XXX'"
                + "的基础资料\n第3行：没有对应的分录行，未引入。\n第4行：没有对应的分录行，未引入。"), shown);
        // The lines after the failed import end the transcript exactly as they were shown before
        // it.
        assertTrue(shown.endsWith(before), shown);

        // without tax in the price the price is imported and the tax price follows; a single currency keeps its own
        host.run("set taxtype 2\nset supcurrtype 1");
        // With taxtype 2, price 5 is taken and the sheet's tax price of 99 is ignored: 5 × 1.13 =
        // 5.65; amount = 30 × 5 = 150; tax 19.5; taxamount 169.5. The currency stays 1 despite
        // USD.
        shown = importEdited(host, "5002", "price", "5", "5002", "taxprice", "99", "5002", "quotecurr", "USD", "5002", "qty", "30");
        assertTrue(shown.contains("id=5002 seq=2 entrystatus=A newestturns=2 material=轴承(1) unit=件(1) qty=30 price=5 taxprice=5.65 "
                + "taxrateid=13%(1) taxrate=13 amount=150 tax=19.5 taxamount=169.5 quotecurr=人民币(1)"), shown);
    }
}
