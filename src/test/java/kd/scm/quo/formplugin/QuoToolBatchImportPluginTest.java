/*
 * Round-trips the batch quote tool's lines through Excel with Apache POI. The export writes a
 * workbook, the test edits its price cells and uploads it, and the tool's lines are shown again.
 * upload writes the workbook to one file under target and runs the upload command. sheet builds a
 * workbook from pipe-separated rows. The import matches each row to a line by its entry id and
 * checks each tax-price cell.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.scm.quo.HostScript;

/** The tool's lines go out to Excel, and prices typed into that sheet come back in. */
class QuoToolBatchImportPluginTest {

    private static String upload(HostScript host, Workbook book) throws IOException {
        // Every upload overwrites this one path, so uploads cannot overlap.
        File file = new File("target/quotetool-import.xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
        // Returns the upload's messages followed by the refreshed lines, so assertions see both.
        return host.run("upload barimport " + file.getPath() + "\nshow detail_entryentity");
    }

    /** A sheet of rows, cells separated by "|". */
    private static Workbook sheet(String... rows) {
        Workbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        for (int r = 0; r < rows.length; r++) {
            // The limit -1 keeps trailing empty cells, so a row like "3||5003" still yields three
            // cells with an empty price.
            String[] cells = rows[r].split("\\|", -1);
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells.length; c++) {
                row.createCell(c).setCellValue(cells[c]);
            }
        }
        return book;
    }

    @Test
    void exportsTheLinesAndImportsTheTypedPrices() throws IOException {
        // Opens the tool on XJ-101 as the sibling test's supplier user.
        HostScript host = QuoToolBatchPluginTest.tool("XJ-101");
        String shown = host.run("op quoexport");
        assertTrue(shown.matches("(?s)op quoexport: success\ndownload: \\S+\\.xlsx\n"), shown);
        // The file name after "download: " is resolved through the attachment file service to read
        // the exported workbook.
        File file = FileServiceFactory.getAttachmentFileService().getFile(shown.split("download: ")[1].trim());
        try (Workbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            // One header row plus the three lines.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            // Headers take the form label#field, and the entry-id column comes last.
            assertEquals("询价明细ID(不允许修改)#entryid", header.getCell(header.getLastCellNum() - 1).getStringCellValue());
            int price = 0;
            // The tax-price column is found by its header, so the test does not depend on column
            // order.
            while (!header.getCell(price).getStringCellValue().equals("含税单价#taxprice")) {
                price++;
            }
            assertEquals("10", sheet.getRow(1).getCell(price).getStringCellValue());
            sheet.getRow(2).getCell(price).setCellValue("16");
            sheet.getRow(3).getCell(price).setCellValue("17.5");
            // shiftRows moves the last line down one row, leaving an empty row that the import has
            // to pass over.
            sheet.shiftRows(3, 3, 1); // a blank line before the last
            shown = upload(host, book);
        }
        assertTrue(shown.contains("entryid=5001") && shown.contains("taxprice=10 "), shown);
        // The untaxed price is worked out at two places: 16 / 1.13 = 14.159…, rounded to 14.16.
        assertTrue(shown.matches("(?s).*entryid=5002[^\\n]*price=14.16 taxprice=16 .*"), shown);
        // 17.5 / 1.13 = 15.486…, rounded to 15.49.
        assertTrue(shown.matches("(?s).*entryid=5003[^\\n]*price=15.49 taxprice=17.5 .*"), shown);
    }

    @Test
    void importChecksEachPriceCellAndTheSheetLayout() throws IOException {
        HostScript host = QuoToolBatchPluginTest.tool("XJ-101");
        // Four bad rows: a price with letters, one with three decimals, an empty price, and an id
        // with no matching line. Each reports its own message.
        String shown = upload(host, sheet("序号#seq|含税单价#taxprice|询价明细ID#entryid", "1|12a|5001", "2|12.345|5002", "3||5003", "7|5|9999"));
        assertTrue(shown.startsWith("message(Default): 数据引入有误 | 第【1】行含税报价【12a】包含特殊字符、空格、英文或汉字。\r\n"
                + "第2行含税报价【12.345】超过结算币别的精度【2】。\r\n第【3】行含税报价为空。\r\nExcel中第[7]行没匹配到数据。"), shown);
        // the bad cells leave their lines as they were; too many decimals is only reported
        assertTrue(shown.contains("entryid=5001") && shown.contains("price=8.85 taxprice=10 "), shown);
        assertTrue(shown.matches("(?s).*entryid=5002[^\\n]*taxprice=12.345 .*") && shown.contains("price=0 taxprice=0"), shown);

        upload(host, sheet("序号#seq|含税单价#taxprice|询价明细ID#entryid"));
        // A sheet with only a header leaves no importData in the page cache.
        assertNull(host.runner.currentView().getPageCache().get("importData"));
        // A sheet without the entry-id column is refused as a whole.
        assertTrue(upload(host, sheet("序号#seq|含税单价#taxprice", "1|5")).startsWith("error: 引入文件有误，请联系管理员处理。"));
    }
}
