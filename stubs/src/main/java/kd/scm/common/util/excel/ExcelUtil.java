// Replacement for the shared SCM library's kd.scm.common.util.excel.ExcelUtil: writes an ExcelDataEntity as an .xlsx file and offers it for download.
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * Writes one sheet: the header titles in the first row (required columns in red, comments on the
 * header cells by column key), then one row per data row, every cell as text. The file goes to the
 * host's file folder and the view offers it for download.
 */
public class ExcelUtil {

    public static void exportExcel(IFormView view, ExcelDataEntity excelData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            writeSheet(workbook, excelData);
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = FileServiceFactory.getAttachmentFileService().upload(excelData.getFileName(),
                new ByteArrayInputStream(out.toByteArray()));
        view.download(url);
    }

    private static void writeSheet(XSSFWorkbook workbook, ExcelDataEntity excelData) {
        Sheet sheet = workbook.createSheet();
        CreationHelper helper = workbook.getCreationHelper();
        CellStyle textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(helper.createDataFormat().getFormat("@"));
        CellStyle mustStyle = workbook.createCellStyle();
        Font red = workbook.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        red.setBold(true);
        mustStyle.setFont(red);

        List<String> keys = excelData.getColumnKeyList();
        List<String> titles = excelData.getExcelHeader();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        Row header = sheet.createRow(0);
        for (int i = 0; i < titles.size(); i++) {
            Cell cell = header.createCell(i);
            cell.setCellValue(titles.get(i));
            if (excelData.getMustInputIndexList().contains(i)) {
                cell.setCellStyle(mustStyle);
            }
            String comment = excelData.getCommentMap().get(keys.get(i));
            if (comment != null) {
                ClientAnchor anchor = helper.createClientAnchor();
                anchor.setCol1(i);
                anchor.setCol2(i + 3);
                anchor.setRow1(0);
                anchor.setRow2(3);
                Comment cellComment = drawing.createCellComment(anchor);
                cellComment.setString(helper.createRichTextString(comment));
                cell.setCellComment(cellComment);
            }
            sheet.setColumnWidth(i, 20 * 256);
        }
        int rowIndex = 1;
        for (List<Object> values : excelData.getRows()) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < values.size(); i++) {
                Cell cell = row.createCell(i);
                cell.setCellStyle(textStyle);
                cell.setCellValue(toText(values.get(i)));
            }
        }
    }

    /** Plain text of a cell value: "" for null, plain digits for numbers. */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
